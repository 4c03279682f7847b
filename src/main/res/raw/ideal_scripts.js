/*
 * The reader's page script (R.raw.ideal_scripts). MyWebView puts it into every chapter page once
 * the page has loaded; it calls Java through the bridge IDEAL_ANDROID (MyWebView.JSInterface).
 * Java calls the IDEAL_INTERFACE_* and IDEAL_SCRIPTS_* functions (EpubReader.applyPrefs and the
 * numbered scripts of MyWebView.runScript). Plain ES5, for old web views.
 */
var IDEAL = {
	pageHeight: window.innerHeight,
	granularLevel: 2,
	unzipDir: null,
	internalDir: null,
	containsMath: false,
	/* the element reading (and read-aloud) goes on from; also the place the book reopens at */
	current: null,
	scrollTimer: null,
	style: { night: false, fg: null, bg: null, lensFg: null, lensBg: null,
		size: null, lineHeight: null, letterSpacing: null, wordSpacing: null }
};

/* ---- styles (EpubReader.applyPrefs); null leaves the book's own value ---- */

function IDEAL_applyStyle() {
	var s = IDEAL.style;
	var fg = s.night ? "white" : (s.fg || "black");
	var bg = s.night ? "black" : (s.bg || "white");
	var body = "color:" + fg + " !important;background-color:" + bg + " !important;";
	if (s.size)
		body += "font-size:" + s.size + " !important;";
	var all = "color:inherit !important;background-color:transparent !important;";
	if (s.lineHeight)
		all += "line-height:" + s.lineHeight + " !important;";
	if (s.letterSpacing)
		all += "letter-spacing:" + s.letterSpacing + "px !important;";
	if (s.wordSpacing)
		all += "word-spacing:" + s.wordSpacing + " !important;";
	var sheet = document.getElementById("ideal_style");
	if (!sheet) {
		sheet = document.createElement("style");
		sheet.id = "ideal_style";
		(document.head || document.documentElement).appendChild(sheet);
	}
	/* .ideal_highlight: the "lens" that marks the text being read or selected */
	sheet.textContent = "html,body{" + body + "}\nbody *{" + all + "}\n"
		+ "body .ideal_highlight{color:" + (s.lensFg || bg) + " !important;background-color:"
		+ (s.lensBg || fg) + " !important;}\n";
}

function IDEAL_INTERFACE_SetLensTextColor(c) { IDEAL.style.lensFg = c; IDEAL_applyStyle(); }
function IDEAL_INTERFACE_SetLensBGColor(c) { IDEAL.style.lensBg = c; IDEAL_applyStyle(); }

function IDEAL_SCRIPTS_setDayMode(fg, bg) {
	IDEAL.style.night = false;
	IDEAL.style.fg = fg;
	IDEAL.style.bg = bg;
	IDEAL_applyStyle();
}

function IDEAL_SCRIPTS_setNightMode() { IDEAL.style.night = true; IDEAL_applyStyle(); }

/* "150%" becomes the factor 1.5, so every element keeps its spacing relative to its own font */
function IDEAL_INTERFACE_SetLineSpacing(v) {
	IDEAL.style.lineHeight = (v && /%$/.test(v)) ? parseFloat(v) / 100 : v;
	IDEAL_applyStyle();
}

function IDEAL_INTERFACE_SetCharacterSpacing(px) { IDEAL.style.letterSpacing = px; IDEAL_applyStyle(); }
function IDEAL_INTERFACE_SetWordSpacing(v) { IDEAL.style.wordSpacing = v; IDEAL_applyStyle(); }
function IDEAL_INTERFACE_SetBodyTextSize(v) { IDEAL.style.size = v; IDEAL_applyStyle(); }

/* the new style moved the text: bring the current element back into view */
function IDEAL_SCRIPTS_SaveNewBodyStyle() {
	if (IDEAL.current)
		IDEAL_showElement(IDEAL.current);
}

/* ---- pages and place ---- */

function IDEAL_INTERFACE_SetWindowHeight(h) {
	if (h > 0)
		IDEAL.pageHeight = h;
}

/* the page (a multiple of the page height) that shows e */
function IDEAL_showElement(e) {
	var top = e.getBoundingClientRect().top + window.pageYOffset;
	window.scrollTo(0, Math.floor(top / IDEAL.pageHeight) * IDEAL.pageHeight);
}

function IDEAL_isVisible(e) {
	var r = e.getBoundingClientRect();
	return r.bottom > 0 && r.top < window.innerHeight;
}

function IDEAL_firstVisibleElement() {
	var all = document.body.querySelectorAll("[id]");
	for (var i = 0; i < all.length; i++) {
		/* the innermost: a block around others (a chapter's div) may have started pages before */
		if (all[i].getBoundingClientRect().bottom > 0 && !all[i].querySelector("[id]"))
			return all[i];
	}
	return null;
}

/* id (null: none), or the innermost element with an id at its start, becomes the current element
   and its page is shown: a block around others (a chapter's section) would count as on every page */
function IDEAL_INTERFACE_SetCurrentElement(id) {
	var e = id ? document.getElementById(id) : null;
	while (e && e.querySelector("[id]"))
		e = e.querySelector("[id]");
	if (e) {
		IDEAL.current = e;
		IDEAL_showElement(e);
	} else {
		IDEAL.current = IDEAL_firstVisibleElement();
	}
}

/* after a page turn: the current element is on the page shown, and Java keeps it as the place */
function IDEAL_SCRIPTS_AfterScroll() {
	if (!IDEAL.current || !IDEAL_isVisible(IDEAL.current))
		IDEAL.current = IDEAL_firstVisibleElement();
	if (IDEAL.current)
		IDEAL_ANDROID.currentElement(IDEAL.current.id);
}

function IDEAL_onScroll() {
	clearTimeout(IDEAL.scrollTimer);
	IDEAL.scrollTimer = setTimeout(IDEAL_SCRIPTS_AfterScroll, 400);
}

function IDEAL_reportSize() {
	IDEAL_ANDROID.setWindowSize(window.innerWidth, window.innerHeight);
}

/* the window changed (rotation, nav bar): keep the current element in view */
function IDEAL_SCRIPTS_onConfigurationChanged(oldWidth) {
	IDEAL.pageHeight = window.innerHeight;
	IDEAL_reportSize();
	if (IDEAL.current)
		IDEAL_showElement(IDEAL.current);
	IDEAL_ANDROID.jsFinished();
}

/* elements without an id get one, always the same for the same file, so a place can be kept */
function IDEAL_markBlocks() {
	var blocks = document.body.querySelectorAll("p,h1,h2,h3,h4,h5,h6,li,dt,dd,blockquote,pre,table,figure,img,div");
	for (var i = 0; i < blocks.length; i++) {
		if (!blocks[i].id)
			blocks[i].id = "ideal_" + i;
	}
}

/* ---- links, images, video ---- */

function IDEAL_absolute(href) {
	var a = document.createElement("a");
	a.href = href;
	return a.href;
}

function IDEAL_videoSource(v) {
	if (v.currentSrc || v.getAttribute("src"))
		return v.currentSrc || IDEAL_absolute(v.getAttribute("src"));
	var s = v.querySelector("source[src]");
	return s ? IDEAL_absolute(s.getAttribute("src")) : null;
}

function IDEAL_onClick(ev) {
	var e = ev.target, img = null, video = null;
	for (; e && e.nodeType == 1; e = e.parentNode) {
		var tag = e.tagName.toLowerCase();
		var href = tag == "a" ? (e.getAttribute("href") || e.getAttribute("xlink:href")) : null;
		if (href) {
			ev.preventDefault();
			IDEAL_ANDROID.loadLink(IDEAL_absolute(href), e.textContent);
			return;
		}
		if (tag == "img" && !img)
			img = e;
		if (tag == "video" && !video)
			video = e;
	}
	if (img) {
		ev.preventDefault();
		IDEAL_ANDROID.showImage(img.src, img.getAttribute("alt") || "");
	} else if (video && IDEAL_videoSource(video)) {
		ev.preventDefault();
		IDEAL_ANDROID.playVideo(IDEAL_videoSource(video), video.clientWidth, video.clientHeight);
	}
}

/* ---- bookmarks ---- */

/* runScript(1, null): a bookmark keeps the current place, its element's id and the start of its text */
function IDEAL_SCRIPTS_BookmarkPlace() {
	var e = (IDEAL.current && IDEAL_isVisible(IDEAL.current)) ? IDEAL.current : IDEAL_firstVisibleElement();
	var text = e ? e.textContent.replace(/\s+/g, " ").replace(/^ | $/g, "") : "";
	IDEAL_ANDROID.bookmarkPlace(e ? e.id : null, text.substring(0, 100));
}

/* the page's text nodes, in reading order, taken before any of them is replaced */
function IDEAL_textNodes() {
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var texts = [];
	for (var t = walker.nextNode(); t; t = walker.nextNode())
		texts.push(t);
	return texts;
}

/* ---- vocabulary assist (with the vocabulary plugin): definitions of long words ---- */

/* level (EpubReader.vocabAssistLevel): 0 none, 1 the most help (words of 8 letters or more), 2 (10), 3 (12);
   words: the page's long words, numbered in the order they were listed */
var IDEAL_VOCAB = { level: 0, words: [] };

function IDEAL_SCRIPTS_setDefLevel(n) {
	IDEAL_VOCAB.level = n;
}

/* each place of a long word is marked with a span (data-word = its number); Java gets each word once */
function IDEAL_SCRIPTS_GetLongWordsList() {
	if (IDEAL_VOCAB.level <= 0)
		return;
	/* words get their numbers first, so that a note's word keeps its number with or without the plugin */
	IDEAL_wrapWords();
	var pattern = new RegExp("[A-Za-z]{" + (6 + 2 * IDEAL_VOCAB.level) + ",}", "g");
	var texts = IDEAL_textNodes(), list = [];
	for (var i = 0; i < texts.length; i++) {
		var parent = texts[i].parentNode, text = texts[i].nodeValue, last = 0, m;
		if (/^(script|style)$/i.test(parent.nodeName) || parent.className == "ideal_word")
			continue;
		var fragment = document.createDocumentFragment();
		pattern.lastIndex = 0;
		while ((m = pattern.exec(text))) {
			var word = m[0].toLowerCase(), n = IDEAL_VOCAB.words.indexOf(word);
			if (n < 0) {
				n = IDEAL_VOCAB.words.push(word) - 1;
				list.push({ id: n, word: word });
			}
			var span = document.createElement("span");
			span.className = "ideal_word";
			span.setAttribute("data-word", n);
			span.textContent = m[0];
			fragment.appendChild(document.createTextNode(text.substring(last, m.index)));
			fragment.appendChild(span);
			last = pattern.lastIndex;
		}
		if (last > 0) {
			fragment.appendChild(document.createTextNode(text.substring(last)));
			parent.replaceChild(fragment, texts[i]);
		}
	}
	if (!document.getElementById("ideal_vocab_style")) {
		var sheet = document.createElement("style");
		sheet.id = "ideal_vocab_style";
		sheet.textContent = "span.ideal_word[data-def]{border-bottom:1px dotted}\n"
			+ "span.ideal_word[data-def]:after{content:\" (\" attr(data-def) \")\";font-size:smaller}";
		(document.head || document.documentElement).appendChild(sheet);
	}
	IDEAL_ANDROID.longWords(JSON.stringify(list));
}

/* word id's dictionary text (URL-encoded, "entry(pos) - forms\n1:definition\n2:..."): its first
   definition follows each place of the word, the whole text is its title; an answer for a list of
   another level is left out */
function IDEAL_SCRIPTS_setWordDefinition(id, def, lvl) {
	if (lvl != IDEAL_VOCAB.level)
		return;
	def = decodeURIComponent(def.replace(/\+/g, " "));
	var first = /\n\d+\s*:?\s*([^\n]+)/.exec(def);
	var places = document.querySelectorAll("span.ideal_word[data-word=\"" + id + "\"]");
	for (var i = 0; i < places.length; i++) {
		places[i].title = def;
		if (first)
			places[i].setAttribute("data-def", first[1]);
	}
}

/* ---- chapter init: runScript(9, ...) after Java's WHAT_START_INITIALISATION ---- */

function IDEAL_SCRIPTS_Init(granularLevel, hash, notUsed, unzipDir, internalDir, containsMath, poster) {
	IDEAL.granularLevel = granularLevel;
	IDEAL.unzipDir = unzipDir;
	IDEAL.internalDir = internalDir;
	IDEAL.containsMath = containsMath;
	IDEAL_markBlocks();
	var videos = document.getElementsByTagName("video");
	for (var i = 0; i < videos.length; i++) {
		/* taps open the reader's player rather than playing in the page */
		videos[i].controls = false;
		if (!videos[i].getAttribute("poster"))
			videos[i].setAttribute("poster", poster);
	}
	document.addEventListener("click", IDEAL_onClick, true);
	window.addEventListener("scroll", IDEAL_onScroll, false);
	window.addEventListener("resize", IDEAL_reportSize, false);
	IDEAL_reportSize();
	IDEAL_INTERFACE_SetCurrentElement(hash);
	IDEAL_ANDROID.initialised();
}

/* ---- selection and notes ---- */

/* classList is missing from old web views */
function IDEAL_hasClass(e, c) {
	return (" " + e.className + " ").indexOf(" " + c + " ") > -1;
}

function IDEAL_addClass(e, c) {
	if (!IDEAL_hasClass(e, c))
		e.className = e.className ? e.className + " " + c : c;
}

function IDEAL_removeClass(e, c) {
	e.className = (" " + e.className + " ").replace(" " + c + " ", " ").replace(/^ +| +$/g, "");
}

/*
 * Words become numbered spans (span.ideal_w, data-w = n in reading order) the first time a word is
 * needed. A note's words also get class ideal_note, the id "ideal_note_n" and data-note = the
 * note's key in highlight_info_table (",a,b,c,"); SavePage writes these into the chapter's file, so
 * the next load numbers the words alike and the note shows again.
 */
function IDEAL_wrapWords() {
	if (IDEAL.wordsWrapped)
		return;
	IDEAL.wordsWrapped = true;
	var texts = IDEAL_textNodes(), n = 0;
	for (var i = 0; i < texts.length; i++) {
		var parent = texts[i].parentNode, parts = texts[i].data.split(/(\s+)/);
		/* words of SVG and MathML stay as they are */
		if (/^(script|style|textarea)$/i.test(parent.nodeName) || !/\S/.test(texts[i].data)
				|| (parent.namespaceURI && parent.namespaceURI != "http://www.w3.org/1999/xhtml"))
			continue;
		if (IDEAL_hasClass(parent, "ideal_w")) {
			n++;
			continue;
		}
		var words = document.createDocumentFragment();
		for (var j = 0; j < parts.length; j++) {
			if (!/\S/.test(parts[j])) {
				if (parts[j])
					words.appendChild(document.createTextNode(parts[j]));
				continue;
			}
			/* punctuation around a word stays outside its span */
			var m = /^([.,;:!?"'()\[\]{}\u00ab\u00bb\u2018\u2019\u201c\u201d\u2026\u2013\u2014-]*)(.*?)([.,;:!?"'()\[\]{}\u00ab\u00bb\u2018\u2019\u201c\u201d\u2026\u2013\u2014-]*)$/.exec(parts[j]);
			if (m[1])
				words.appendChild(document.createTextNode(m[1]));
			if (m[2]) {
				var w = document.createElement("span");
				w.className = "ideal_w";
				w.setAttribute("data-w", n++);
				w.textContent = m[2];
				words.appendChild(w);
			}
			if (m[3])
				words.appendChild(document.createTextNode(m[3]));
		}
		parent.replaceChild(words, texts[i]);
	}
}

function IDEAL_word(n) {
	return document.querySelector("span.ideal_w[data-w=\"" + n + "\"]");
}

/*
 * runScript(3, "x%,y%,talkback"): the word at that point of the window (-1,-1: the first word of
 * the current element) goes to Java as the selection, with its box; nothing there, null.
 */
function IDEAL_SCRIPTS_GetSpanAt(x, y, talkback) {
	IDEAL_wrapWords();
	var w = null;
	if (x < 0) {
		var from = IDEAL.current || IDEAL_firstVisibleElement() || document.body;
		w = IDEAL_hasClass(from, "ideal_w") ? from : from.querySelector("span.ideal_w");
	} else {
		w = IDEAL_wordAt(x, y);
	}
	if (!w || !IDEAL_hasClass(w, "ideal_w")) {
		IDEAL_ANDROID.spanSelected(null, false, 0, 0, 0, 0);
		return;
	}
	var r = w.getBoundingClientRect();
	IDEAL_ANDROID.spanSelected(JSON.stringify({ id: +w.getAttribute("data-w"), tx: w.textContent }),
		IDEAL_hasClass(w, "ideal_note"), Math.round(r.top), Math.round(r.bottom), Math.round(r.left), Math.round(r.right));
}

/* the word at x%,y% of the window, or null */
function IDEAL_wordAt(x, y) {
	var w = document.elementFromPoint(window.innerWidth * x / 100, window.innerHeight * y / 100);
	/* a long word that the vocabulary assist marked lies inside its word's span */
	if (w && IDEAL_hasClass(w, "ideal_word"))
		w = w.parentNode;
	return w && IDEAL_hasClass(w, "ideal_w") ? w : null;
}

/*
 * A pin's drag or select mode's keys: the selection runs from the word anchor to the word n (x < 0)
 * or to the word at x%,y% of the window, the lens on the words between; Java gets that word as
 * GetSpanAt sends it, with the whole selection's text. Nothing there: the selection stays.
 */
function IDEAL_SCRIPTS_SelectTo(anchor, n, x, y) {
	IDEAL_wrapWords();
	var w = x < 0 ? IDEAL_word(n) : IDEAL_wordAt(x, y);
	if (!w || !IDEAL_word(anchor))
		return;
	var end = +w.getAttribute("data-w"), from = Math.min(anchor, end), to = Math.max(anchor, end);
	var range = document.createRange(), r = w.getBoundingClientRect();
	IDEAL_INTERFACE_ClearHighlight();
	for (var i = from; i <= to; i++)
		IDEAL_INTERFACE_HighLightIDs(i);
	range.setStartBefore(IDEAL_word(from));
	range.setEndAfter(IDEAL_word(to));
	IDEAL_ANDROID.selectionMoved(JSON.stringify({ id: end, tx: w.textContent, text: range.toString().replace(/\s+/g, " ") }),
		Math.round(r.top), Math.round(r.bottom), Math.round(r.left), Math.round(r.right));
}

/* the lens (.ideal_highlight) on the words n, ... */
function IDEAL_INTERFACE_HighLightIDs() {
	IDEAL_wrapWords();
	for (var i = 0; i < arguments.length; i++) {
		var w = IDEAL_word(arguments[i]);
		if (w)
			IDEAL_addClass(w, "ideal_highlight");
	}
}

/* takes the lens off everything (the long press passes true: the same) */
function IDEAL_INTERFACE_ClearHighlight() {
	var lit = document.querySelectorAll(".ideal_highlight");
	for (var i = 0; i < lit.length; i++)
		IDEAL_removeClass(lit[i], "ideal_highlight");
}

/* the lens on the elements of ids ("a,b", a media overlay's text), else on the current element */
function IDEAL_INTERFACE_HighlightText(ids) {
	IDEAL_INTERFACE_ClearHighlight();
	var list = ids ? ids.split(",") : [], first = null;
	for (var i = 0; i < list.length; i++) {
		var e = document.getElementById(list[i]);
		if (e) {
			IDEAL_addClass(e, "ideal_highlight");
			first = first || e;
		}
	}
	if (!ids && IDEAL.current) {
		IDEAL_addClass(IDEAL.current, "ideal_highlight");
		first = IDEAL.current;
	}
	if (first && !IDEAL_isVisible(first))
		IDEAL_showElement(first);
}

/* the element of the first of ids becomes the current element, and Java's place */
function IDEAL_INTERFACE_GetParentIDText(ids) {
	var e = document.getElementById(ids.split(",")[0]);
	if (e) {
		IDEAL.current = e;
		IDEAL_ANDROID.currentElement(e.id);
	}
}

/* a new note: its words ids (",a,b,c,") get the note's mark */
function IDEAL_INTERFACE_MarkIDs(ids) {
	IDEAL_wrapWords();
	var list = ids.split(",");
	for (var i = 0; i < list.length; i++) {
		var w = list[i] ? IDEAL_word(list[i]) : null;
		if (w) {
			IDEAL_addClass(w, "ideal_note");
			w.id = "ideal_note_" + list[i];
			w.setAttribute("data-note", ids);
		}
	}
}

/* deleted notes: their words n, ... lose the mark */
function IDEAL_INTERFACE_ClearMarkedIDs() {
	for (var i = 0; i < arguments.length; i++) {
		var w = document.getElementById("ideal_note_" + arguments[i]);
		if (w) {
			IDEAL_removeClass(w, "ideal_note");
			w.removeAttribute("id");
			w.removeAttribute("data-note");
		}
	}
}

/* a note kept on an element of the page itself (data-ideal-comment) rather than in the notes table */
function IDEAL_INTERFACE_AddComment(elementId, text, touchedId) {
	var e = document.getElementById(elementId);
	if (!e)
		return;
	e.setAttribute("data-ideal-comment", text);
	IDEAL_INTERFACE_SavePage();
}

/*
 * the page as its file keeps it: the notes' marks, without the reader's styles, the lens, the
 * vocabulary assist's long words and the bare word spans
 */
function IDEAL_INTERFACE_SavePage() {
	var page = document.documentElement.cloneNode(true);
	var drop = page.querySelectorAll("#ideal_style,#ideal_notes_style,#ideal_vocab_style");
	for (var i = 0; i < drop.length; i++)
		drop[i].parentNode.removeChild(drop[i]);
	var lit = page.querySelectorAll(".ideal_highlight");
	for (i = 0; i < lit.length; i++)
		IDEAL_removeClass(lit[i], "ideal_highlight");
	var spans = page.querySelectorAll("span.ideal_word,span.ideal_w:not(.ideal_note)");
	for (i = 0; i < spans.length; i++) {
		while (spans[i].firstChild)
			spans[i].parentNode.insertBefore(spans[i].firstChild, spans[i]);
		spans[i].parentNode.removeChild(spans[i]);
	}
	IDEAL_ANDROID.savePage("<!DOCTYPE html>\n" + page.outerHTML);
}

/* a tap on a note's words (or on an element's own note) shows the note */
function IDEAL_onNoteClick(ev) {
	for (var e = ev.target; e && e.nodeType == 1; e = e.parentNode) {
		if (e.getAttribute("data-note")) {
			IDEAL_ANDROID.noteTouched(e.getAttribute("data-note"), null, null, null);
			return;
		}
		if (e.id && e.hasAttribute("data-ideal-comment")) {
			IDEAL_ANDROID.noteTouched(null, e.id, ev.target.id || e.id, e.getAttribute("data-ideal-comment"));
			return;
		}
	}
}

if (!window.IDEAL_NOTES_LOADED) {
	window.IDEAL_NOTES_LOADED = true;
	var notesStyle = document.createElement("style");
	notesStyle.id = "ideal_notes_style";
	notesStyle.textContent = "body span.ideal_note{border-bottom:3px solid #F9A825 !important;}";
	(document.head || document.documentElement).appendChild(notesStyle);
	document.addEventListener("click", IDEAL_onNoteClick, false);
}

/* ---- read aloud: the speech queue (runScript 5 and 6) and spelling ---- */

/* the block being read (its index in IDEAL_blocks()) and the items of the queue last sent to Java */
IDEAL.speech = { at: -1, items: [] };

var IDEAL_BLOCK = /^(address|article|aside|blockquote|body|caption|dd|div|dl|dt|figcaption|figure|footer|h[1-6]|header|li|nav|ol|p|pre|section|table|td|th|tr|ul)$/i;

/* the chapter's text by blocks (paragraph, heading, list item...) in reading order: {e, text, nodes} */
function IDEAL_blocks() {
	var blocks = [], walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false), t;
	while ((t = walker.nextNode())) {
		var e = t.parentNode, last = blocks[blocks.length - 1];
		if (!t.data.length || /^(script|style)$/i.test(e.tagName))
			continue;
		while (e != document.body && !IDEAL_BLOCK.test(e.tagName))
			e = e.parentNode;
		if (!last || last.e != e)
			blocks.push(last = { e: e, text: "", nodes: [] });
		last.nodes.push({ node: t, at: last.text.length });
		last.text += t.data;
	}
	return blocks.filter(function (b) { return /\S/.test(b.text); });
}

/* a block's text as items, {start, end}: words in words mode (granularity 1), else sentences */
function IDEAL_items(text) {
	var re = IDEAL.granularLevel == 1 ? /\S+/g : /\S[\s\S]*?(?:[.!?\u2026]+['"\u2019\u201d)\]]*(?=\s|$)|$)/g;
	var items = [], m;
	while ((m = re.exec(text)))
		items.push({ start: m.index, end: m.index + m[0].length });
	return items;
}

/* the top, on the page shown, of the character at offset in block b */
function IDEAL_topOf(b, offset) {
	for (var i = b.nodes.length - 1; b.nodes[i].at > offset; i--)
		;
	var n = b.nodes[i], at = Math.min(offset - n.at, n.node.length - 1), r = document.createRange();
	r.setStart(n.node, at);
	r.setEnd(n.node, at + 1);
	return Math.round(r.getBoundingClientRect().top);
}

/* the epub:type of the part that e begins (e itself, or an ancestor it is the first element of) */
function IDEAL_epubType(e) {
	for (; e != document.body; e = e.parentNode) {
		if (e.getAttribute("epub:type"))
			return e.getAttribute("epub:type").split(/\s+/);
		if (e.previousElementSibling)
			break;
	}
	return null;
}

/* the first block at or after the current element, where reading starts */
function IDEAL_startBlock(blocks) {
	var c = IDEAL.current;
	for (var i = 0; c && i < blocks.length; i++) {
		var e = blocks[i].e;
		if (e == c || (e != document.body && e.contains(c)) || (c.compareDocumentPosition(e) & 20))
			return i;
	}
	return c ? blocks.length : 0;
}

/* hands these items of block at to Java as the speech queue; the block's first item says its epub:type */
function IDEAL_speakItems(blocks, at, items) {
	var b = blocks[at], type = items[0].start == b.text.search(/\S/) ? IDEAL_epubType(b.e) : null;
	IDEAL.speech = { at: at, items: items };
	IDEAL_ANDROID.speak(JSON.stringify(items.map(function (it, i) {
		var item = { text: b.text.substring(it.start, it.end).replace(/\s+/g, " ").trim(), top: IDEAL_topOf(b, it.start) };
		if (i == 0 && type)
			item.epubType = type;
		return item;
	})), null);
}

/* the item of the last queue that Java spoke last (index), if any */
function IDEAL_spokenItem(index) {
	return IDEAL.speech.items[Math.min(index, IDEAL.speech.items.length - 1)];
}

/* runScript(5): the rest of the block after the item spoken last, else from the current element;
   past the chapter's last text, Java goes on with the next chapter */
function IDEAL_SCRIPTS_SpeakNext(index) {
	var blocks = IDEAL_blocks(), it = IDEAL_spokenItem(index);
	var at = it ? IDEAL.speech.at : IDEAL_startBlock(blocks), from = it ? it.end : 0;
	for (; at < blocks.length; at++, from = 0) {
		var items = IDEAL_items(blocks[at].text).filter(function (i) { return i.start >= from; });
		if (items.length)
			return IDEAL_speakItems(blocks, at, items);
	}
	IDEAL_ANDROID.chapterEnd();
}

/* runScript(6): the item before the one spoken last, alone; at the chapter's start its first item */
function IDEAL_SCRIPTS_SpeakPrevious(index) {
	var blocks = IDEAL_blocks(), it = IDEAL_spokenItem(Math.max(index, 0));
	var at = it ? IDEAL.speech.at : Math.min(IDEAL_startBlock(blocks), blocks.length - 1), before = it ? it.start : 0;
	for (; at >= 0; at--, before = Infinity) {
		var items = IDEAL_items(blocks[at].text).filter(function (i) { return i.start < before; });
		if (items.length)
			return IDEAL_speakItems(blocks, at, items.slice(-1));
	}
	if (blocks.length)
		IDEAL_speakItems(blocks, 0, IDEAL_items(blocks[0].text).slice(0, 1));
}

function IDEAL_INTERFACE_SetGranularity(level) {
	IDEAL.granularLevel = level;
}

/* spelling: SpellID(text, true, index) sends the letters of text's words, a queue a word; Java asks for
   the next with SpellID(null, false); after the last, Java says the whole text. The letters take the
   place of Java's queue, so reading goes on after the item at index. */
function IDEAL_INTERFACE_SpellID(text, start, index) {
	if (start) {
		IDEAL.spell = { text: text, words: text.match(/\S+/g) || [], next: 0 };
		IDEAL.speech.items = IDEAL.speech.items.slice(index, index + 1);
	}
	var s = IDEAL.spell;
	if (s.next < s.words.length)
		IDEAL_ANDROID.speak(JSON.stringify(s.words[s.next++].split("").map(function (c) {
			return { text: c, top: 0 };
		})), null);
	else
		IDEAL_ANDROID.spellingDone(s.text);
}

/* the page script is in: the reader initialises the page (once, should the script come twice) */
if (!window.IDEAL_LOADED) {
	window.IDEAL_LOADED = true;
	IDEAL_ANDROID.chapterLoaded();
}
