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

/* the page script is in: the reader initialises the page (once, should the script come twice) */
if (!window.IDEAL_LOADED) {
	window.IDEAL_LOADED = true;
	IDEAL_ANDROID.chapterLoaded();
}
