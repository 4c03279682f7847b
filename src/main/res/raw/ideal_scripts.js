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
		if (all[i].getBoundingClientRect().bottom > 0)
			return all[i];
	}
	return null;
}

/* id (null: none) becomes the current element and its page is shown */
function IDEAL_INTERFACE_SetCurrentElement(id) {
	var e = id ? document.getElementById(id) : null;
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

/* ---- read aloud: the speech queue (runScript 5 and 6), spelling, marks ---- */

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

/* marks the elements with these ids in the lens colours: HighLightIDs(12) or HighLightIDs("a", "b") */
function IDEAL_INTERFACE_HighLightIDs() {
	for (var i = 0; i < arguments.length; i++) {
		var e = document.getElementById(String(arguments[i]));
		if (e)
			e.classList.add("ideal_highlight");
	}
}

/* takes every mark off (ClearHighlight(true), before a new selection, does the same) */
function IDEAL_INTERFACE_ClearHighlight() {
	var marked = document.querySelectorAll(".ideal_highlight");
	for (var i = 0; i < marked.length; i++)
		marked[i].classList.remove("ideal_highlight");
}

/* the page script is in: the reader initialises the page (once, should the script come twice) */
if (!window.IDEAL_LOADED) {
	window.IDEAL_LOADED = true;
	IDEAL_ANDROID.chapterLoaded();
}
