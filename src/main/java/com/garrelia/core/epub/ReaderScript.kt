/*
 * Holds, as one constant string, a JavaScript program that is run inside each chapter's web page;
 * the Kotlin side only carries it. Once run, the script installs a single window.__reader object,
 * and a second run returns at once. The app calls that object's functions to lay the chapter out
 * in CSS columns, move to a place, mark the words being spoken and draw notes, and many of them
 * answer with JSON strings. The page reports back through window.ReaderBridge.post with typed
 * messages such as layout, scroll, tap and selection. configure must be called first: until it
 * sets the configured flag, relayout does nothing, whether it is triggered by resize, load or
 * fonts arriving.
 */
package com.garrelia.core.epub

/**
 * The script the reader runs in each chapter's page: its layout, paged or
 * scrolled (vertical text too), moving to a place, the text read aloud,
 * selections, notes drawn on the words, and what the page tells the app.
 */
object ReaderScript {
    val script = /* language=JavaScript */ """
(function () {
  if (window.__reader) { return; }
  var R = window.__reader = { paged: false, page: 0, pages: 1, vw: 0, configured: false };

  function post(message) {
    try { window.ReaderBridge.post(JSON.stringify(message)); } catch (error) {}
  }
  function scrollRange() {
    var height = Math.max(document.documentElement.scrollHeight, document.body ? document.body.scrollHeight : 0);
    return Math.max(0, height - window.innerHeight);
  }
  // Scrolled sideways: how far the text runs on beside the screen.
  function scrollReach() {
    return Math.max(0, document.documentElement.scrollWidth - window.innerWidth);
  }

  R.configure = function (css, paged, metrics) {
    var head = document.head || document.documentElement;
    R.metrics = metrics || {};
    R.width = R.metrics.w || 0;
    R.height = R.metrics.h || 0;
    var style = document.getElementById('reader-appearance');
    if (!style) {
      style = document.createElement('style');
      style.id = 'reader-appearance';
      head.appendChild(style);
    }
    if (style.textContent !== css) { style.textContent = css; }
    R.paged = paged;
    R.configured = true;
    R.orient();
  };

  // Text set vertically (as Japanese and Chinese books may be) runs in lines from top to bottom; its columns — the
  // pages — then follow one another downwards instead of to the right. They are made one page tall, and the pages
  // are found below one another. (iOS's R.orient, without the iPhone Duo's camera notch.)
  R.orient = function () {
    var body = document.body;
    if (!body) { return; }
    // (The window's size it was laid out at: a window turned since is shown half turned until laid out again.)
    R.laidOutAt = [window.innerWidth, window.innerHeight];
    R.layouts = (R.layouts || 0) + 1;
    ['-webkit-column-width', 'column-width', '-webkit-column-gap', 'column-gap', 'width', 'min-width', 'max-width', 'box-sizing',
     'height', 'min-height', 'max-height', 'padding-top', 'padding-bottom'].forEach(function (name) {
      body.style.removeProperty(name);
    });
    ['writing-mode', 'height', 'overflow-y'].forEach(function (name) { document.documentElement.style.removeProperty(name); });
    var computed = getComputedStyle(body);
    var mode = computed.writingMode || computed.webkitWritingMode || '';
    var upright = mode.indexOf('vertical') === 0 && R.height > 0;
    R.vertical = R.paged && upright;
    // Lines set left to right (vertical-lr): a pair of pages has its first on the left (vertical-rl's on the right);
    // scrolled, they run on to the right, scrolled down, as in Scroll.
    var rightToLeft = !/-lr$/.test(mode);
    R.linesLeftToRight = upright && !rightToLeft;
    // Scrolled, it is laid out the same, its columns a screen tall one below another, and scrolled down through: left
    // as one row of lines running on to the left, out of reach, only each chapter's first screen was seen (the user's
    // "the japanese book's scroll style will only show first page of each chapter").
    // Scroll Sideways: in one row of lines a screen tall, run on to the left and scrolled through that way (the
    // user's "for vertical text, add horizontal scroll page effect"); the page itself set so, to be scrolled from its
    // right (else the lines run off where no scrolling reaches).
    R.sideways = !R.paged && upright && rightToLeft && !!R.metrics.across;
    R.stacked = !R.paged && upright && !R.sideways;
    // Scrolled vertical text: its lines run from the top margin to the bottom one, as on a page (the reader's insets,
    // with the Top and Bottom Margins set), not the scrolled page's own (the user's "Scroll sideways and vertical
    // text: margins settings doesn't work").
    if (R.sideways || R.stacked) {
      body.style.setProperty('padding-top', (R.metrics.top || 0) + 'px', 'important');
      body.style.setProperty('padding-bottom', (R.metrics.bottom || 0) + 'px', 'important');
    }
    if (R.sideways) {
      var root = document.documentElement, tall = window.innerHeight;
      root.style.setProperty('writing-mode', mode, 'important');
      root.style.setProperty('height', tall + 'px', 'important');
      root.style.setProperty('overflow-y', 'hidden', 'important');
      body.style.setProperty('box-sizing', 'border-box', 'important');
      ['height', 'min-height', 'max-height'].forEach(function (name) { body.style.setProperty(name, tall + 'px', 'important'); });
      R.measureSideways();
    }
    if (R.vertical || R.stacked) {
      var top = R.metrics.top || 0;
      var text = Math.max(40, R.height - top - (R.metrics.bottom || 0) - 0.5);
      var gap = top + (R.metrics.bottom || 0);
      ['-webkit-column-width', 'column-width'].forEach(function (name) { body.style.setProperty(name, text + 'px', 'important'); });
      ['-webkit-column-gap', 'column-gap'].forEach(function (name) { body.style.setProperty(name, gap + 'px', 'important'); });
      // (Scrolled, as wide as the screen, so its lines fill across it and go on in the next column below.)
      if (R.stacked && R.width > 0) {
        body.style.setProperty('box-sizing', 'border-box', 'important');
        ['width', 'min-width', 'max-width'].forEach(function (name) { body.style.setProperty(name, R.width + 'px', 'important'); });
      }
    }
    R.fitPictures();
  };

  // Scrolled vertical text: pictures no taller than its lines are long (a page's height) nor wider than the screen,
  // shown whole (as wide as the text runs, a tall one ran off the screen, out of reach).
  R.fitPictures = function () {
    var fit = document.getElementById('reader-vertical-fit');
    if (!(R.sideways || R.stacked)) {
      if (fit) { fit.textContent = ''; }
      return;
    }
    if (!fit) {
      fit = document.createElement('style');
      fit.id = 'reader-vertical-fit';
      (document.head || document.documentElement).appendChild(fit);
    }
    var computed = getComputedStyle(document.body);
    var tall = R.sideways
      ? window.innerHeight - (parseFloat(computed.paddingTop) || 0) - (parseFloat(computed.paddingBottom) || 0)
      : R.height - (R.metrics.top || 0) - (R.metrics.bottom || 0);
    var wide = (R.width || window.innerWidth) - (parseFloat(computed.paddingLeft) || 0) - (parseFloat(computed.paddingRight) || 0);
    tall = Math.max(40, Math.floor(tall - 8));
    wide = Math.max(40, Math.floor(wide - 8));
    // (Only their greatest size: a picture set a character's size, as books set a character no font has, stays so.)
    var css = 'img, svg, video { max-height: ' + tall + 'px !important; max-width: ' + wide + 'px !important; object-fit: contain; }';
    if (fit.textContent !== css) { fit.textContent = css; }
  };

  // Where the text ends, as laid out now: its last character, or a picture (or a rule) after it; the reader's own
  // layers and the book's styles and scripts left out. (Scrolled vertical text: its last page found by it.)
  R.lastContent = function () {
    var body = document.body;
    if (!body) { return null; }
    var walker = document.createTreeWalker(body, NodeFilter.SHOW_TEXT | NodeFilter.SHOW_ELEMENT, {
      acceptNode: function (node) {
        if (node.nodeType === 1 && (/^(STYLE|SCRIPT|NOSCRIPT|TEMPLATE)$/i.test(node.nodeName)
            || node.id === 'reader-margin-notes' || node.id === 'reader-note-shapes' || node.id === 'reader-end')) {
          return NodeFilter.FILTER_REJECT;
        }
        return NodeFilter.FILTER_ACCEPT;
      }
    });
    // (Text put out of sight before the page's start, as books hide words for VoiceOver, is not where it ends.)
    var origin = body.getBoundingClientRect();
    // (From the end backwards: the deepest last node first.)
    for (var deeper = walker.lastChild(); deeper; deeper = walker.lastChild()) {}
    for (var node = walker.currentNode; node && node !== body; node = walker.previousNode()) {
      var rect = null;
      if (node.nodeType === 3) {
        var text = node.data, end = text.length;
        while (end > 0 && /\s/.test(text.charAt(end - 1))) { end -= 1; }
        if (end === 0) { continue; }
        var range = document.createRange();
        range.setStart(node, end - 1);
        range.setEnd(node, end);
        var rects = range.getClientRects();
        rect = rects.length ? rects[rects.length - 1] : null;
      } else if (/^(IMG|VIDEO|CANVAS|IFRAME|HR|SVG|IMAGE)$/i.test(node.nodeName)) {
        rect = node.getBoundingClientRect();
      }
      if (rect && (rect.width > 0 || rect.height > 0) && rect.right > origin.left - 1 && rect.bottom > origin.top - 1) { return rect; }
    }
    return null;
  };

  // How many pages the document makes at the current size.
  R.measure = function () {
    var body = document.body;
    var width = R.width || window.innerWidth;
    if (!body || !width) { return false; }
    R.vw = width;
    if (!R.paged) { R.pages = 1; R.page = 0; return true; }
    var marker = document.getElementById('reader-end');
    if (!marker) {
      marker = document.createElement('span');
      marker.id = 'reader-end';
      marker.setAttribute('style', 'display: inline-block; width: 1px; height: 1px;');
      body.appendChild(marker);
    }
    if (R.vertical) {
      var lifted = body.style.getPropertyValue('margin-top');
      body.style.setProperty('margin-top', '0px', 'important');
      var bottom = marker.getBoundingClientRect().top - body.getBoundingClientRect().top;
      var tall = Math.max(body.scrollHeight, bottom + 1);
      body.style.setProperty('margin-top', lifted || '0px', 'important');
      R.pages = Math.max(1, Math.ceil((tall - 1) / R.height));
      return true;
    }
    var shifted = body.style.getPropertyValue('margin-left');
    body.style.setProperty('margin-left', '0px', 'important');
    var origin = body.getBoundingClientRect().left;
    // Where the last of the text (or a picture) is: a forced break at the
    // document's end (a cover's "page-break-after") makes an empty page after it.
    var end = R.contentEnd(origin);
    if (end < 0) { end = marker.getBoundingClientRect().left - origin; }
    body.style.setProperty('margin-left', shifted || '0px', 'important');
    R.pages = Math.max(1, Math.ceil(Math.max(1, end) / width));
    return true;
  };

  // The right edge of the document's last words or picture, from the body's
  // left: found from the end backwards (the last in the text is in the last column).
  R.contentEnd = function (origin) {
    var body = document.body;
    var node = body;
    while (node.lastChild) { node = node.lastChild; }
    var seen = 0;
    while (node && node !== body && seen < 4000) {
      seen++;
      var rects = null;
      if (node.nodeType === 3) {
        if (node.nodeValue.trim()) {
          var range = document.createRange();
          range.selectNodeContents(node);
          rects = range.getClientRects();
        }
      } else if (node.nodeType === 1) {
        var tag = node.tagName.toLowerCase();
        if (tag === 'img' || tag === 'svg' || tag === 'image' || tag === 'video' || tag === 'hr' || tag === 'table' || tag === 'iframe') {
          rects = node.getClientRects();
        }
      }
      if (rects) {
        var end = -1;
        for (var i = 0; i < rects.length; i++) {
          var r = rects[i];
          if (r.width > 0 && r.height > 0 && r.right - origin > end) { end = r.right - origin; }
        }
        if (end >= 0) { return end; }
      }
      // The node before, in document order.
      if (node.previousSibling) {
        node = node.previousSibling;
        while (node.lastChild && !(node.nodeType === 1 && /^(svg|img|video|table)$/i.test(node.tagName))) { node = node.lastChild; }
      } else {
        node = node.parentNode;
      }
    }
    return -1;
  };

  R.place = function () {
    var body = document.body;
    if (!body) { return; }
    body.style.removeProperty('margin-left');
    body.style.removeProperty('margin-top');
    if (R.paged && R.vertical) {
      body.style.setProperty('margin-top', (-R.page * R.height) + 'px', 'important');
      if (window.scrollX || window.scrollY) { window.scrollTo(0, 0); }
    } else if (R.paged) {
      body.style.setProperty('margin-left', (-R.page * R.vw) + 'px', 'important');
      if (window.scrollX || window.scrollY) { window.scrollTo(0, 0); }
    }
    // Notes in the margins move with the pages.
    if (R.moveMarginLayer) { R.moveMarginLayer(); }
  };

  R.pageOf = function (rect) {
    var origin = document.body.getBoundingClientRect();
    return R.vertical ? Math.floor((rect.top - origin.top + 1) / R.height) : Math.floor((rect.left - origin.left + 1) / R.vw);
  };

  // Scrolled sideways: how far through the text is shown (from its start, at the right), and the page's scrolling
  // place for it — the page's own figures may count from its right (negative to the left) or its left. Which, this
  // engine's: found once on a small box of its own out of sight, not by scrolling the page to its far end and back.
  R.measureSideways = function () {
    if (R.leftward !== undefined) { return; }
    var probe = document.createElement('div'), inner = document.createElement('div');
    probe.style.cssText = 'position: fixed; top: 0; left: 0; width: 4px; height: 4px; overflow: scroll; visibility: hidden;'
      + ' pointer-events: none; writing-mode: vertical-rl; -webkit-writing-mode: vertical-rl;';
    inner.style.cssText = 'width: 16px; height: 16px;';
    probe.appendChild(inner);
    document.documentElement.appendChild(probe);
    // Counting from the right: 0 at the start, negative to the left (else its start at the far end, a positive place).
    var start = probe.scrollLeft;
    probe.scrollLeft = -4;
    R.leftward = start <= 0 && probe.scrollLeft < 0;
    probe.remove();
  };
  R.throughX = function () { return R.leftward ? -window.scrollX : scrollReach() - window.scrollX; };
  R.xFor = function (through) {
    var along = Math.max(0, Math.min(through, scrollReach()));
    return R.leftward ? -along : scrollReach() - along;
  };
  // How far through, as a share of the whole.
  function sidewaysFraction() {
    var reach = scrollReach();
    return reach > 0 ? Math.max(0, Math.min(1, R.throughX() / reach)) : 0;
  }
  // Where the reader is in a scrolled chapter, 0…1: down it, or (sideways) to the left through it.
  function scrolledFraction() {
    if (R.sideways) { return sidewaysFraction(); }
    var range = scrollRange();
    return range > 0 ? window.scrollY / range : 0;
  }

  // Scrolled vertical text (R.stacked): its pages a screen tall, one below another, each scrolled to whole — its top
  // at the screen's, as a page — never half of two with the break between them across the middle of the screen (the
  // user's "the vertical text should not in the middle of a page"). The page a place on the screen is on; where a
  // page is scrolled to; the nearest page's to a place scrolled to. (How far apart the pages are, as laid out: the
  // columns are as tall as the room the page is shown in, not the page's height asked for.)
  R.stackPeriod = function () {
    var body = document.body, computed = getComputedStyle(body);
    var gap = parseFloat(computed.columnGap) || 0;
    var room = body.clientHeight - (parseFloat(computed.paddingTop) || 0) - (parseFloat(computed.paddingBottom) || 0);
    var width = parseFloat(computed.columnWidth) || room;
    return (room + gap) / Math.max(1, Math.floor((room + gap) / (width + gap)));
  };
  R.stackPage = function (y) {
    return Math.max(0, Math.floor((y - document.body.getBoundingClientRect().top + 1) / R.stackPeriod()));
  };
  R.stackTop = function (page) {
    var origin = document.body.getBoundingClientRect().top + window.scrollY;
    return Math.max(0, Math.min(origin + page * R.stackPeriod(), scrollRange()));
  };
  R.stackAlign = function (y) {
    var origin = document.body.getBoundingClientRect().top + window.scrollY;
    return R.stackTop(Math.max(0, Math.round((y - origin) / R.stackPeriod())));
  };
  // Scrolled to a place on the screen: a little above it (vertical text, its page).
  function scrollToRect(rect) {
    if (!rect) { window.scrollTo(R.sideways ? R.xFor(0) : 0, 0); }
    else if (R.sideways) { window.scrollTo(R.xFor(R.throughX() + (window.innerWidth - 40 - rect.right)), 0); }
    else if (R.stacked) { window.scrollTo(0, R.stackTop(R.stackPage((rect.top + rect.bottom) / 2))); }
    else { window.scrollTo(0, Math.max(0, window.scrollY + rect.top - 80)); }
  }
  // Where the pages of scrolled vertical text are (in the document), for the app's own moves.
  function stack() {
    return R.stacked && document.body ? [document.body.getBoundingClientRect().top + window.scrollY, R.stackPeriod()] : null;
  }
  // The app told of the pages laid out, and (scrolled vertical text) where they are, and whether the chapter is
  // scrolled sideways: when that changed (always, restyled).
  function tellLayout(always, extra) {
    notePlace();
    var report = { type: 'layout', page: R.page, pages: R.pages, stack: stack(), sideways: !!R.sideways };
    var said = JSON.stringify(report);
    if (!always && said === R.told) { return; }
    R.told = said;
    if (extra) { for (var key in extra) { report[key] = extra[key]; } }
    post(report);
  }
  // Scrolled vertical text: the first words shown, and where, to be shown there again once laid out at another
  // height (the screen turned, folded or unfolded, its fonts come in) — the same scroll place shows other words then.
  function firstShown() {
    if (R.paged || !(R.stacked || R.sideways) || !document.body) { return null; }
    var place = JSON.parse(R.placeHere(true) || 'null');
    var rect = place ? R.rectAt(place.start) : null;
    return rect ? { offset: place.start, right: rect.right, top: rect.top } : null;
  }
  // Turned (the device, a folding phone opened or closed): Android's view restyles the page at its new size at once,
  // while the web view's own window is still the old size, and that window's resize comes after (or the other way
  // round); in between, the page is half turned, and the words on the screen are not the ones read (the web view even
  // scrolls a sideways row back to its start as it turns: on the emulator, Scroll Sideways turned went back to the
  // chapter's start). So while the page is laid out as asked, at the window's size, where it is scrolled to is noted
  // (at each scroll, moved, laid out: no words looked for, a walk through the chapter's text that would cost a stutter
  // while it scrolls), and the first words shown are kept as it is restyled or laid out again. Half turned, laid out
  // still as it was when noted (the window resized first), it is scrolled back there and the words there read; laid
  // out anew since (restyled first), those kept are shown again. Not the ones the half turned page happens to show.
  // (Stacked pages are as tall as the window, laid out anew by the window alone: read at the height noted.)
  // (Android's own: iOS's page is laid out at the window's size at once.)
  function sizeIs(size) {
    return !!size && Math.abs(size[0] - window.innerWidth) <= 2 && Math.abs(size[1] - window.innerHeight) <= 2;
  }
  function laidOutAsAsked() {
    var m = R.metrics || {};
    return sizeIs(R.laidOutAt) && (!(m.w > 0 && m.h > 0) || sizeIs([m.w, m.h]));
  }
  // (How far it is scrolled: sideways, from the right, where its row starts.)
  function notePlace() {
    if (!(R.stacked || R.sideways) || !laidOutAsAsked()) { return; }
    R.noted = { through: R.sideways ? R.throughX() : window.scrollY, layout: R.layouts, height: window.innerHeight };
  }
  function keep(shown) {
    R.kept = shown ? { shown: shown, size: [window.innerWidth, window.innerHeight] } : null;
    return shown;
  }
  function keepShown() {
    if (!laidOutAsAsked()) { return null; }
    notePlace();
    return keep(firstShown());
  }
  // The first words to show again: those on the screen (kept), laid out as asked; else (half turned) those where it
  // was last noted, laid out the same, or those kept, as far from the right as they were (where a sideways row is
  // scrolled from).
  function shownToKeep() {
    if (laidOutAsAsked()) { return keepShown(); }
    var noted = R.noted;
    if (noted && noted.layout === R.layouts && (R.stacked || R.sideways)) {
      var body = document.body, tall = ['height', 'min-height', 'max-height'];
      if (R.stacked) { tall.forEach(function (name) { body.style.setProperty(name, noted.height + 'px', 'important'); }); }
      if (R.sideways) { window.scrollTo(R.xFor(noted.through), 0); } else { window.scrollTo(0, noted.through); }
      var there = firstShown();
      // (Laid out again at once, the window's height its own once more.)
      if (R.stacked) { tall.forEach(function (name) { body.style.removeProperty(name); }); }
      if (there) { return keep(there); }
    }
    if (!R.kept) { return firstShown(); }
    var kept = R.kept.shown;
    return { offset: kept.offset, right: window.innerWidth - (R.kept.size[0] - kept.right), top: kept.top };
  }
  function showAgain(shown) {
    var rect = shown ? R.rectAt(shown.offset) : null;
    // Where they were (laid out the same): left as it is, a smooth scroll on its way (the voice's) not cut short.
    if (rect && Math.abs(rect.right - shown.right) < 1 && Math.abs(rect.top - shown.top) < 1) {
      if (R.stacked) {
        var aligned = R.stackAlign(window.scrollY);
        if (Math.abs(aligned - window.scrollY) > 1) { window.scrollTo(0, aligned); }
      }
      return;
    }
    if (rect && R.sideways) { window.scrollTo(R.xFor(R.throughX() + (Math.min(shown.right, window.innerWidth - 40) - rect.right)), 0); }
    else if (rect && R.stacked) { scrollToRect(rect); }
    else if (R.stacked) { window.scrollTo(0, R.stackAlign(window.scrollY)); }
  }

  // Scrolled: a screenful on or back (a key, the turner); vertical text, a whole page (sideways, nine tenths of the
  // screen to the left). At the chapter's end (or start): 'next' (or 'previous'), for the app to go on into it.
  // (iOS's scrollScreen and scrollAlong.)
  R.scrollScreen = function (delta) {
    if (R.paged || !delta || !document.body) { return ''; }
    if (R.sideways) {
      var through = R.throughX(), reach = scrollReach();
      if (delta > 0 && through >= reach - 0.5) { return 'next'; }
      if (delta < 0 && through <= 0.5) { return 'previous'; }
      window.scrollTo({ left: R.xFor(through + window.innerWidth * 0.9 * delta), top: 0, behavior: 'smooth' });
      return '';
    }
    var range = scrollRange();
    if (delta > 0 && window.scrollY >= range - 0.5) { return 'next'; }
    if (delta < 0 && window.scrollY <= 0.5) { return 'previous'; }
    var target;
    if (R.stacked) {
      var origin = document.body.getBoundingClientRect().top + window.scrollY, here = (window.scrollY - origin) / R.stackPeriod();
      target = R.stackTop(delta > 0 ? Math.floor(here + 0.01) + 1 : Math.ceil(here - 0.01) - 1);
    } else {
      target = Math.max(0, Math.min(window.scrollY + delta * (window.innerHeight - 60), range));
    }
    window.scrollTo({ top: target, behavior: 'smooth' });
    return '';
  };

  // Scrolled vertical text let go comes to rest on a page whole: where it would have (`coast` points on, as a flick
  // carries it), else the nearest; flicked (`velocity`, points a millisecond, on is down), at least the next in that
  // way. (iOS's scrollViewWillEndDragging.)
  R.settleStack = function (coast, velocity) {
    if (!R.stacked || !document.body) { return false; }
    var origin = document.body.getBoundingClientRect().top + window.scrollY, period = R.stackPeriod();
    var here = (window.scrollY - origin) / period, goal = (window.scrollY + coast - origin) / period;
    var page = Math.round(goal);
    if (velocity > 0.3) { page = Math.max(page, Math.floor(here) + 1); } else if (velocity < -0.3) { page = Math.min(page, Math.ceil(here) - 1); }
    window.scrollTo({ top: R.stackTop(page), behavior: 'smooth' });
    return true;
  };

  // Scroll Sideways, swiped across the chapter's own way of scrolling: moved on its own way (a chapter set across,
  // scrolled down, by the swipe sideways; a vertical one, sideways, by a swipe up or down), so one swipe goes on
  // through a book of both (the user's "you should continue to scroll vertically for the horizontal text and then
  // horizontal scroll for the vertical text"). On is to the left or down, as the swipe goes up or to the right.
  // Past an end the swipe is told how far, half as far as the finger went (iOS's stretching): 1 past the end, -1 past
  // the start.
  R.crossBegin = function () {
    R.crossStart = R.sideways ? R.throughX() : window.scrollY;
    return R.sideways ? 'sideways' : 'down';
  };
  R.crossMove = function (dx, dy, coast) {
    if (R.crossStart === undefined) { return JSON.stringify({ pull: 0, distance: 0 }); }
    var along = R.sideways ? R.crossStart - dy : R.crossStart + dx;
    var end = R.sideways ? scrollReach() : scrollRange();
    var pull = along > end ? 1 : along < 0 ? -1 : 0;
    var distance = pull > 0 ? (along - end) / 2 : pull < 0 ? -along / 2 : 0;
    if (typeof coast === 'number') {
      // Let go: coasting on a little as a flick would, at rest within the chapter.
      along = Math.max(0, Math.min(along + coast, end));
      if (R.sideways) { window.scrollTo({ left: R.xFor(along), top: 0, behavior: 'smooth' }); }
      else { window.scrollTo({ top: along, behavior: 'smooth' }); }
      R.crossStart = undefined;
    } else if (R.sideways) {
      window.scrollTo(R.xFor(along), 0);
    } else {
      window.scrollTo(0, Math.max(0, Math.min(along, end)));
    }
    return JSON.stringify({ pull: pull, distance: distance });
  };

  function element(name) {
    return document.getElementById(name) || document.getElementsByName(name)[0] || null;
  }

  R.goTo = function (target) {
    R.orient();
    if (R.measure()) {
      if (R.paged) {
        var page = R.page;
        if (target.kind === 'start') { page = 0; }
        else if (target.kind === 'end') { page = R.pages - 1; }
        else if (target.kind === 'page') { page = target.value; }
        else if (target.kind === 'fraction') { page = Math.round(target.value * (R.pages - 1)); }
        else if (target.kind === 'anchor') {
          var found = element(target.value);
          page = found ? R.pageOf(found.getBoundingClientRect()) : 0;
        }
        else if (target.kind === 'offset') {
          var spot = R.rectAt(target.value);
          page = spot ? R.pageOf(spot) : 0;
        }
        else if (target.kind === 'text') {
          var at = R.findText(target.value, target.near);
          var where = R.rectAt(at);
          page = where ? R.pageOf(where) : 0;
          R.flash(at, target.value.length);
        }
        R.page = Math.max(0, Math.min(page, R.pages - 1));
        R.place();
      } else {
        R.place();
        if (R.sideways && target.kind === 'start') { window.scrollTo(R.xFor(0), 0); }
        else if (R.sideways && target.kind === 'end') { window.scrollTo(R.xFor(scrollReach()), 0); }
        else if (R.sideways && target.kind === 'fraction') { window.scrollTo(R.xFor(scrollReach() * target.value), 0); }
        else if (target.kind === 'start') { window.scrollTo(0, 0); }
        else if (target.kind === 'end') {
          var last = R.stacked ? R.lastContent() : null;
          window.scrollTo(0, last ? R.stackTop(R.stackPage((last.top + last.bottom) / 2)) : scrollRange());
        }
        else if (target.kind === 'fraction') {
          window.scrollTo(0, R.stacked ? R.stackAlign(scrollRange() * target.value) : scrollRange() * target.value);
        }
        else if (target.kind === 'anchor') {
          var place = element(target.value);
          if (place && (R.stacked || R.sideways)) { scrollToRect(place.getBoundingClientRect()); }
          else if (place) { place.scrollIntoView(); } else { window.scrollTo(0, 0); }
        }
        else if (target.kind === 'offset') {
          scrollToRect(R.rectAt(target.value));
        }
        else if (target.kind === 'text') {
          var t = R.findText(target.value, target.near);
          scrollToRect(R.rectAt(t));
          R.flash(t, target.value.length);
        }
      }
    }
    // Come by a link: the words there marked for a moment.
    if (typeof target.mark === 'number') { R.markArrival(target); }
    var body = document.body;
    R.told = JSON.stringify({ type: 'layout', page: R.page, pages: R.pages, stack: stack(), sideways: !!R.sideways });
    return JSON.stringify({ page: R.page, pages: R.pages, vertical: !!R.vertical, lr: !!(R.vertical && R.linesLeftToRight),
      stack: stack(), sideways: !!R.sideways,
      fraction: R.paged ? 0 : scrolledFraction(),
      below: R.paged && body ? Math.max(0, body.scrollHeight - body.clientHeight) : 0,
      beside: R.paged && body ? Math.max(0, body.scrollWidth - body.clientWidth) : 0 });
  };

  R.move = function (target) {
    try {
      var answer = R.goTo(target);
      notePlace();
      return answer;
    } catch (error) { return JSON.stringify({ error: String(error && error.stack || error) }); }
  };

  R.relayout = function () {
    if (!R.configured) { return; }
    var fraction = R.pages > 1 ? R.page / (R.pages - 1) : 0;
    var before = R.page + '/' + R.pages;
    // Paged: the first words on the page, to be on the page shown once laid out again (the device
    // turned, a font arriving); the page's number alone could be a page before them or after.
    var kept = R.paged ? shownOffset() : -1;
    // Scrolled vertical text: the first words shown (or, half turned, those kept), shown again once laid out anew.
    var shown = shownToKeep();
    R.orient();
    // Notes' cards placed again for the lines as they are now laid out (iOS's placeNoteCards on relayout).
    if (R.placeNoteCards && document.querySelector('span.reader-note-holder')) { R.placeNoteCards(); }
    if (!R.measure()) { return; }
    if (R.paged) { R.page = Math.max(0, Math.min(keptPage(kept, R.page), R.pages - 1)); }
    R.place();
    showAgain(shown);
    tellLayout(false);
  };

  R.restyle = function (css, paged, metrics) {
    var fraction = R.paged ? (R.pages > 1 ? R.page / (R.pages - 1) : 0) : scrolledFraction();
    var wasPaged = R.paged, wasSideways = !!R.sideways, wasStacked = !!R.stacked;
    var shown = shownToKeep();
    // Paged before and after: the first words on the page, to be on the page shown once laid out at
    // another size or font. Their share of the chapter is another page then, a page before them or
    // after; the share is kept only for a page without words.
    var kept = wasPaged && paged ? shownOffset() : -1;
    R.configure(css, paged, metrics);
    if (R.placeNoteCards && document.querySelector('span.reader-note-holder')) { R.placeNoteCards(); }
    if (!R.measure()) { return; }
    if (R.paged) {
      R.page = Math.max(0, Math.min(keptPage(kept, Math.round(fraction * (R.pages - 1))), R.pages - 1));
      R.place();
    } else {
      R.place();
      // (Laid out the same way, at another size: the words shown kept on the screen.)
      if ((R.sideways && wasSideways) || (R.stacked && wasStacked)) { showAgain(shown); }
      else {
        if (R.sideways) { window.scrollTo(R.xFor(scrollReach() * fraction), 0); }
        else { window.scrollTo(0, scrollRange() * fraction); }
        if (R.stacked) { window.scrollTo(0, R.stackAlign(window.scrollY)); }
      }
    }
    tellLayout(true, { fraction: R.paged ? 0 : scrolledFraction() });
  };

  // ---- Passages: selection, marks, and finding them again.

  // While notes are drawn: where each text node starts, so a passage is found
  // by a walk from the nearest node before it, not from the chapter's start
  // for each note (iOS's: 1.26 million steps for 602 notes in a long chapter,
  // a few thousand with it). A node keeps where it starts as passages are
  // wrapped (split, a node keeps its first part; moved, its words are the
  // same), so a walk from there, through the nodes as they now are, finds it.
  var textIndex = null;

  function indexText() {
    textIndex = { nodes: [], starts: [] };
    if (!document.body) { return; }
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), node, position = 0;
    while ((node = walker.nextNode())) {
      textIndex.nodes.push(node);
      textIndex.starts.push(position);
      position += node.nodeValue.length;
    }
  }

  function textNodes(from, to, visit) {
    if (!document.body) { return; }
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null);
    var position = 0, node = null;
    if (textIndex && textIndex.nodes.length) {
      // The last node starting at or before `from`.
      var low = 0, high = textIndex.starts.length - 1;
      while (low < high) {
        var middle = (low + high + 1) >> 1;
        if (textIndex.starts[middle] <= from) { low = middle; } else { high = middle - 1; }
      }
      var anchor = textIndex.nodes[low];
      if (document.body.contains(anchor)) {
        walker.currentNode = anchor;
        node = anchor;
        position = textIndex.starts[low];
      }
    }
    if (!node) { node = walker.nextNode(); }
    while (node) {
      R.walked = (R.walked || 0) + 1;
      var length = node.nodeValue.length;
      var start = Math.max(from, position), end = Math.min(to, position + length);
      if (start < end) { visit(node, start - position, end - position); }
      position += length;
      if (position >= to) { break; }
      node = walker.nextNode();
    }
  }

  function allText() {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), all = '', node;
    while ((node = walker.nextNode())) { all += node.nodeValue; }
    return all;
  }

  // Read Aloud: the text as its pieces are counted, and where its blocks start.
  function blockOf(node) {
    var element = node.nodeType === 1 ? node : node.parentElement;
    while (element && element !== document.body && getComputedStyle(element).display.indexOf('inline') === 0) { element = element.parentElement; }
    return element;
  }
  // Furigana's readings (<rt>, and <rp>'s brackets): in the text, as the page counts it, but said once, with their words.
  function inReading(element) {
    while (element && element !== document.body) {
      var name = element.tagName && element.tagName.toLowerCase();
      if (name === 'rt' || name === 'rp') { return true; }
      if (name === 'ruby') { return false; }
      element = element.parentElement;
    }
    return false;
  }
  R.speechText = function () {
    if (!document.body) { return JSON.stringify({ text: '', breaks: [], readings: [] }); }
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), text = '', breaks = [], readings = [], node, last = null, blocks = new Map();
    while ((node = walker.nextNode())) {
      var parent = node.parentElement, block = blocks.get(parent);
      if (block === undefined) { block = blockOf(node); blocks.set(parent, block); }
      if (block !== last) { breaks.push(text.length); last = block; }
      if (node.nodeValue.length && inReading(parent)) {
        // (Back to back, as a reading in its brackets is: one stretch.)
        var end = readings.length ? readings[readings.length - 1] : null;
        if (end && end[0] + end[1] === text.length) { end[1] += node.nodeValue.length; } else { readings.push([text.length, node.nodeValue.length]); }
      }
      text += node.nodeValue;
    }
    return JSON.stringify({ text: text, breaks: breaks, readings: readings });
  };

  // The words read aloud: in spans of their own (as iOS marks them since a
  // CSS highlight's colour stayed painted on), taken out of them as the
  // voice moves on; and the page they are on.
  R.unmarkSpoken = function () {
    var spans = document.querySelectorAll('span.reader-spoken');
    for (var i = 0; i < spans.length; i++) {
      var span = spans[i], parent = span.parentNode;
      if (!parent) { continue; }
      while (span.firstChild) { parent.insertBefore(span.firstChild, span); }
      parent.removeChild(span);
    }
  };
  R.speaking = function (offset, length, focus, look, move) {
    // (Each of the look's declarations made !important, as iOS's: the book's own styles never win over it. None's
    // look is empty: nothing drawn, the words still wrapped, to be followed.)
    var style = (typeof look === 'string' ? look : 'background-color: rgba(10, 132, 255, 0.28); border-radius: 2px;').split(';')
      .map(function (part) { return part.trim(); }).filter(function (part) { return part; })
      .map(function (part) { return /!important$/.test(part) ? part : part + ' !important'; }).join('; ');
    var key = length > 0 ? offset + ':' + length + ':' + style : '';
    if (R.spokenKey !== key || (length > 0 && !document.querySelector('span.reader-spoken'))) {
      R.unmarkSpoken();
      R.spokenKey = key;
      if (length > 0 && document.body) {
        var pieces = [];
        textNodes(offset, offset + length, function (node, start, end) { if (end > start) { pieces.push([node, start, end]); } });
        pieces.forEach(function (piece) {
          var range = document.createRange();
          range.setStart(piece[0], piece[1]);
          range.setEnd(piece[0], piece[2]);
          var span = document.createElement('span');
          span.className = 'reader-spoken';
          span.setAttribute('style', style);
          range.surroundContents(span);
        });
      }
    }
    if (!(length > 0) || !document.body) { return JSON.stringify({}); }
    // (The page of the word said, not of the sentence's start: it turns as the word gets there.)
    var spot = R.rectAt(typeof focus === 'number' ? focus : offset);
    if (!spot) { return JSON.stringify({}); }
    if (R.paged) { return JSON.stringify({ page: R.pageOf(spot), current: R.page }); }
    // (Scrolled sideways: kept in view across, a quarter in from the right, where reading goes on.)
    if (R.sideways) {
      var width = window.innerWidth;
      if (move !== false && (spot.right > width || spot.left < width * 0.15)) {
        window.scrollTo({ left: R.xFor(R.throughX() + (width * 0.75 - spot.right)), top: 0, behavior: 'smooth' });
        return JSON.stringify({ scrolled: true });
      }
      return JSON.stringify({});
    }
    // (Vertical text: its page shown whole, at once, as a page is turned to.)
    if (R.stacked) {
      var pageTop = R.stackTop(R.stackPage((spot.top + spot.bottom) / 2));
      if (move !== false && Math.abs(window.scrollY - pageTop) > 1) {
        window.scrollTo(0, pageTop);
        return JSON.stringify({ scrolled: true });
      }
      return JSON.stringify({});
    }
    var height = window.innerHeight;
    if (move !== false && (spot.top < 0 || spot.bottom > height * 0.85)) {
      window.scrollTo({ top: Math.max(0, window.scrollY + spot.top - height * 0.25), behavior: 'smooth' });
      return JSON.stringify({ scrolled: true });
    }
    return JSON.stringify({});
  };
  // Whether the word said is somewhere else than the page shown (`span` pages from it: two side by side).
  R.speakingAway = function (focus, span) {
    if (!document.body) { return false; }
    var spot = R.rectAt(focus);
    if (!spot) { return false; }
    if (R.paged) { var at = R.pageOf(spot); return at < R.page || at >= R.page + (span || 1); }
    if (R.sideways) { return spot.right < 0 || spot.left > window.innerWidth; }
    return spot.bottom < 0 || spot.top > window.innerHeight;
  };
  R.speakingShown = function () { return !!document.querySelector('span.reader-spoken'); };
  // Where the marked words are, and the height of one of their lines.
  R.spokenFrame = function () {
    var all = document.querySelectorAll('span.reader-spoken');
    if (!all.length) { return ''; }
    var first = all[0].getBoundingClientRect(), last = all[all.length - 1].getBoundingClientRect();
    return JSON.stringify({ left: first.left, top: first.top, width: first.width, height: last.bottom - first.top, line: parseFloat(getComputedStyle(all[0]).lineHeight) || first.height });
  };

  R.selection = function () {
    var selection = window.getSelection();
    if (!selection || selection.isCollapsed || !selection.rangeCount || !document.body) { return ''; }
    var range = selection.getRangeAt(0);
    var before = document.createRange();
    before.selectNodeContents(document.body);
    before.setEnd(range.startContainer, range.startOffset);
    var start = before.toString().length;
    var text = range.toString();
    return JSON.stringify({ text: text, start: start, end: start + text.length });
  };

  R.clearSelection = function () { var s = window.getSelection(); if (s) { s.removeAllRanges(); } };

  R.findText = function (text, near) {
    if (!text || !document.body) { return near; }
    var all = allText();
    var nearest = function (haystack, needle) {
      var best = -1, at = haystack.indexOf(needle);
      while (at >= 0) {
        if (best < 0 || Math.abs(at - near) < Math.abs(best - near)) { best = at; }
        at = haystack.indexOf(needle, at + 1);
      }
      return best;
    };
    var found = nearest(all, text);
    if (found < 0) { found = nearest(all.toLowerCase(), text.toLowerCase()); }
    return found < 0 ? Math.max(0, Math.min(near, all.length - 1)) : found;
  };

  R.flash = function (offset, length) {
    if (!window.CSS || !CSS.highlights || typeof Highlight === 'undefined' || length <= 0) { return; }
    var ranges = [];
    textNodes(offset, offset + length, function (node, start, end) {
      var range = document.createRange();
      range.setStart(node, start);
      range.setEnd(node, end);
      ranges.push(range);
    });
    if (!ranges.length) { return; }
    if (!document.getElementById('reader-found-style')) {
      var style = document.createElement('style');
      style.id = 'reader-found-style';
      style.textContent = '::highlight(reader-found) { background-color: rgba(255, 196, 0, 0.6); }';
      (document.head || document.documentElement).appendChild(style);
    }
    var highlight = new Highlight();
    ranges.forEach(function (range) { highlight.add(range); });
    CSS.highlights.set('reader-found', highlight);
    clearTimeout(R.flashTimer);
    R.flashTimer = setTimeout(function () { CSS.highlights.delete('reader-found'); }, 3000);
  };

  R.rectAt = function (offset) {
    var found = null;
    textNodes(offset, offset + 1, function (node, start, end) {
      if (found) { return; }
      var range = document.createRange();
      range.setStart(node, start);
      range.setEnd(node, end);
      var rects = range.getClientRects();
      found = rects.length ? rects[0] : range.getBoundingClientRect();
    });
    return found;
  };

  // The text at the start of the page on screen: where reading is, by
  // character (in a long run of text begun on the page before, its first
  // character on this page, not where the run starts).
  R.offsetOnScreen = function () { return Math.max(0, shownOffset()); };

  // The page holding the character `offset` once laid out (none, or no words there: `otherwise`).
  function keptPage(offset, otherwise) {
    if (offset < 0) { return otherwise; }
    var spot = R.rectAt(offset);
    return spot && (spot.width > 0 || spot.height > 0) ? R.pageOf(spot) : otherwise;
  }

  // The first character on screen, as offsetOnScreen; -1 when no words are on screen.
  function shownOffset() {
    if (!document.body) { return -1; }
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), position = 0, node;
    var width = window.innerWidth, height = window.innerHeight, range = document.createRange();
    var before = function (rect) { return R.paged && !R.vertical ? rect.right <= 0 : rect.bottom <= 0; };
    while ((node = walker.nextNode())) {
      range.selectNodeContents(node);
      var rect = range.getBoundingClientRect();
      if (rect.width > 0 && rect.right > 0 && rect.left < width && rect.bottom > 0 && rect.top < height) {
        var low = 0, high = node.nodeValue.length - 1, found = 0;
        while (low <= high) {
          var middle = (low + high) >> 1;
          range.setStart(node, middle);
          range.setEnd(node, middle + 1);
          var box = range.getBoundingClientRect();
          if (box.width === 0 && box.height === 0) { low = middle + 1; continue; }
          if (before(box)) { low = middle + 1; } else { found = middle; high = middle - 1; }
        }
        return position + found;
      }
      position += node.nodeValue.length;
    }
    return -1;
  }

  // ---- Notes, as the iOS page draws them (FlowPageView.swift): each mark, the shapes of their words,
  // cards between the lines or in a margin, link badges and the ways back; ported as it is.
  // The block a node is in (not a span or another inline).
  R.blockOf = function (node) {
    var element = node.nodeType === 1 ? node : node.parentElement;
    while (element && element !== document.body && getComputedStyle(element).display.indexOf('inline') === 0) { element = element.parentElement; }
    return element;
  };

  // The words read aloud no longer marked: out of their spans (the text
  // nodes left as they are, so the text's index keeps them).

  R.showNotes = function (list) {
    var old = document.querySelectorAll('span.reader-note-holder, span.reader-note-paragraph, span.reader-note-card, span.reader-note-link');
    for (var c = 0; c < old.length; c++) { if (old[c].parentNode) { old[c].parentNode.removeChild(old[c]); } }
    // The ways back put in the words before: taken out, the words joined again.
    var backsBefore = document.querySelectorAll('span.reader-note-backlink');
    for (var k = 0; k < backsBefore.length; k++) {
      var holder = backsBefore[k].parentNode;
      if (holder) { holder.removeChild(backsBefore[k]); holder.normalize(); }
    }
    var backs = list.filter(function (entry) { return entry.backlink; });
    list = list.filter(function (entry) { return !entry.backlink; });
    var spans = document.querySelectorAll('span.reader-note');
    for (var i = 0; i < spans.length; i++) {
      var span = spans[i], parent = span.parentNode;
      while (span.firstChild) { parent.insertBefore(span.firstChild, span); }
      parent.removeChild(span);
      parent.normalize();
    }
    R.noteShapes();
    R.noteFaces(list);
    indexText();
    var count;
    try {
      count = drawNotes(list, backs);
    } finally {
      textIndex = null;
    }
    // (Laid out again: the cards' gaps change the pages.)
    R.relayout();
    return count;
  };

  function drawNotes(list, backs) {
    // A note whose words are no longer at its place (another count of the
    // text put it there): drawn on its words, the nearest, and reported.
    var all = null, moved = [];
    list.forEach(function (note) {
      if (!note.quote) { return; }
      if (all === null) {
        all = '';
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), node;
        while ((node = walker.nextNode())) { all += node.nodeValue; }
      }
      if (all.substr(note.start, note.quote.length) === note.quote) { return; }
      var best = -1, at = all.indexOf(note.quote);
      while (at >= 0) {
        if (best < 0 || Math.abs(at - note.start) < Math.abs(best - note.start)) { best = at; }
        at = all.indexOf(note.quote, at + 1);
      }
      if (best >= 0 && Math.abs(best - note.start) <= 2000) {
        note.start = best;
        note.end = best + note.quote.length;
        moved.push({ id: note.id, start: note.start, end: note.end });
      }
    });
    if (moved.length) { post({ type: 'notesMoved', notes: moved }); }
    var shows = { bubble: 1, sticky: 1, callout: 1, plain: 1, label: 1, quote: 1, inline: 1 };
    list.forEach(function (note) {
      var pieces = [], first = null;
      textNodes(note.start, note.end, function (node, start, end) { pieces.push([node, start, end]); });
      pieces.forEach(function (piece, index) {
        var range = document.createRange();
        range.setStart(piece[0], piece[1]);
        range.setEnd(piece[0], piece[2]);
        var span = document.createElement('span');
        span.className = 'reader-note';
        span.setAttribute('data-note', note.id);
        R.markStyle(span, note);
        var last = index === pieces.length - 1;
        // A tip: a pin after the last piece, drawn by the stylesheet.
        if (last && note.shape === 'tip') {
          span.classList.add('reader-note-tip');
          span.style.setProperty('--note-ink', note.ink);
        }
        range.surroundContents(span);
        if (!first) { first = span; }
        if (last && note.linked) {
          // A link: its badge after the passage (an empty element, no text), tapped to follow it.
          var badge = document.createElement('span');
          badge.className = 'reader-note-link';
          badge.setAttribute('data-note-link', note.id);
          badge.setAttribute('aria-hidden', 'true');
          badge.style.setProperty('--note-ink', note.ink);
          span.parentNode.insertBefore(badge, span.nextSibling);
        }
        if (!last || !shows[note.shape]) { return; }
        // The note's words: an empty element whose words the stylesheet
        // writes, so they never join the book's text.
        var card = document.createElement('span');
        card.className = 'reader-note-card reader-note-' + note.shape;
        card.setAttribute('data-note', note.id);
        card.setAttribute('data-note-text', note.text || '');
        if (note.author) { card.setAttribute('data-note-author', '— ' + note.author); }
        card.setAttribute('aria-hidden', 'true');
        card.style.setProperty('--note-ink', note.ink);
        card.style.setProperty('--note-tint', note.tint);
        card.style.setProperty('--note-paper', note.paper);
        card.style.setProperty('--note-pattern', note.pattern);
        card.style.setProperty('--note-pattern-size', note.patternSize);
        card.style.setProperty('--note-font', note.font || 'inherit');
        card.style.setProperty('--note-scale', String(note.scale || 0.85));
        if (!note.font) { card.classList.add('reader-note-bookfont'); }
        if (note.onPage) { card.classList.add('reader-note-onpage'); }
        if (note.words) {
          card.style.setProperty('--note-words', note.words);
          card.classList.add('reader-note-words');
        }
        if (note.wordsWeight) {
          // Its own boldness: its weight, and an outline (or none) in place of the page's.
          card.style.setProperty('--note-weight', String(note.wordsWeight));
          card.style.setProperty('--note-stroke', note.wordsStroke || '0');
          card.classList.add('reader-note-weighted');
        }
        if (note.letters && note.letters !== 'normal') { card.style.setProperty('--note-letters', note.letters); }
        if (note.spaces && note.spaces !== 'normal') { card.style.setProperty('--note-spaces', note.spaces); }
        if (note.shape === 'inline') {
          // In the line, right after the passage, as a commentary in an old book.
          card.classList.add('reader-note-inline');
          span.parentNode.insertBefore(card, span.nextSibling);
        } else {
          // Where the note's placement says: a paragraph of its own, in the
          // line by its sentence, or (between the lines, or in a margin)
          // held by an empty holder at the passage.
          var placement = note.placement || 'auto';
          card.setAttribute('data-placement', placement);
          if (placement === 'paragraphBefore' || placement === 'paragraphAfter') {
            var ahead = placement === 'paragraphBefore', block = R.blockOf(ahead ? first : span);
            if (block && block !== document.body && block.parentNode) {
              var paragraph = document.createElement('span');
              paragraph.className = 'reader-note-paragraph';
              paragraph.setAttribute('data-note', note.id);
              paragraph.setAttribute('aria-hidden', 'true');
              paragraph.appendChild(card);
              block.parentNode.insertBefore(paragraph, ahead ? block : block.nextSibling);
              return;
            }
          } else if (placement === 'sentenceBefore' || placement === 'sentenceAfter') {
            var edge = R.sentenceEdge(placement === 'sentenceBefore' ? first : span, placement === 'sentenceBefore');
            if (edge) {
              card.classList.add('reader-note-inline');
              edge.parent.insertBefore(card, edge.before);
              return;
            }
          }
          var holder = document.createElement('span');
          holder.className = 'reader-note-holder';
          holder.setAttribute('data-note', note.id);
          holder.setAttribute('data-placement', placement);
          holder.setAttribute('aria-hidden', 'true');
          holder.appendChild(card);
          holder.readerCard = card;
          // Under the line the passage ends on: held at its end; else at its start.
          if (placement === 'lineAfter') { span.parentNode.insertBefore(holder, span.nextSibling); }
          else { first.parentNode.insertBefore(holder, first); }
        }
      });
    });
    R.placeNoteCards();
    R.showBacklinks(backs);
    return list.length;
  }

  // Where notes' links lead: the way back to each, a label in the words
  // (an empty element whose words the stylesheet writes), tapped to go back.
  R.showBacklinks = function (backs) {
    backs.forEach(function (back) {
      var badge = document.createElement('span');
      badge.className = 'reader-note-backlink';
      badge.setAttribute('data-note-backlink', back.id);
      badge.setAttribute('data-label', back.backlink);
      badge.setAttribute('aria-hidden', 'true');
      badge.style.setProperty('--note-ink', back.ink);
      if (back.anchor) {
        var target = element(back.anchor);
        if (target) { target.insertBefore(badge, target.firstChild); }
        return;
      }
      var placed = false;
      textNodes(back.start, back.start + 1, function (node, start) {
        if (placed) { return; }
        placed = true;
        var at = document.createRange();
        at.setStart(node, start);
        at.collapse(true);
        at.insertNode(badge);
      });
    });
  };

  // The faces notes are written in, when the page would not have them.
  R.noteFaces = function (list) {
    var rules = {}, text = '';
    list.forEach(function (note) { if (note.faces) { rules[note.faces] = 1; } });
    for (var rule in rules) { text += rule; }
    var style = document.getElementById('reader-note-faces');
    if (!style) {
      style = document.createElement('style');
      style.id = 'reader-note-faces';
      (document.head || document.documentElement).appendChild(style);
    }
    if (style.textContent !== text) { style.textContent = text; }
  };

  // Each note between the lines, right under where its passage starts:
  // a holder as wide as nothing, at the passage's first letter, opens a
  // gap under that line (its line grows, the lines after move down by
  // as much) and the note is written in the gap, from the passage's
  // first letter on. No line is narrowed, nothing floats, no word moves
  // along its line or is covered. In vertical books the same, across.
  // A note placed above the line hangs from the line's foot and opens
  // the gap above it; under the line the passage ends on, it is held at
  // the passage's end and starts back at that line's first letter of it;
  // in a margin, it is a box of its own there, out of the text's way.
  // Done again whenever the page is laid out anew.
  R.placeNoteCards = function () {
    R.fitSideLines();
    var holders = Array.prototype.slice.call(document.querySelectorAll('span.reader-note-holder'));
    holders.forEach(function (holder) {
      ['padding-block-start', 'padding-block-end', 'vertical-align', 'position'].forEach(function (name) { holder.style.removeProperty(name); });
      var card = holder.readerCard || holder.firstChild;
      if (!card) { return; }
      if (card.parentNode !== holder) { holder.appendChild(card); }
      ['margin-inline-start', 'max-inline-size', 'text-indent', 'inline-size', 'position', 'left', 'top', 'max-width', 'max-height',
       'max-block-size', 'overflow', 'margin', 'transform', 'display', 'font-size', 'line-height', 'font-family', 'color',
       'writing-mode', 'pointer-events'].forEach(function (name) { card.style.removeProperty(name); });
      card.style.setProperty('display', 'none', 'important');
    });
    var placed = [];
    holders.forEach(function (holder) {
      var card = holder.readerCard || holder.firstChild;
      var placement = holder.getAttribute('data-placement') || 'auto';
      var after = placement === 'lineAfter', above = placement === 'lineBefore';
      // The passage's first piece (held at its start), or its last (held at its end).
      var mark = after ? holder.previousSibling : holder.nextSibling;
      while (mark && !(mark.classList && mark.classList.contains('reader-note'))) { mark = after ? mark.previousSibling : mark.nextSibling; }
      if (!card || !mark) { return; }
      var block = R.blockOf(mark);
      var style = getComputedStyle(block || document.body);
      var mode = style.writingMode || 'horizontal-tb';
      var vertical = mode.indexOf('vertical') === 0, leftward = mode !== 'vertical-lr';
      var size = parseFloat(style.fontSize) || 16;
      var lineHeight = parseFloat(style.lineHeight) || size * 1.4;
      var gap = size * 0.1;
      var rects = mark.getClientRects();
      // The line the note goes by: the passage's first (its last, under the line it ends on).
      var p = rects[after ? rects.length - 1 : 0], h = holder.getBoundingClientRect();
      if (!p) { return; }
      var cardSize = parseFloat(getComputedStyle(card).fontSize) || size;
      if (/Margin$/.test(placement) && R.placeInMargin(holder, card, p, placement, cardSize, vertical, placed)) {
        placed.push(card);
        return;
      }
      var column = R.columnOf(block, p);
      // Where the passage's line ends across (its text, with half the leading),
      // from where the holder starts: the note begins just beyond. (Above the
      // line: where it starts, the note ending just before.)
      var half = Math.max(lineHeight - (vertical ? p.width : p.height), 0) / 2;
      var foot = vertical ? (leftward ? p.left - half : p.right + half) : p.bottom + half;
      var head = vertical ? (leftward ? p.right + half : p.left - half) : p.top - half;
      var edge = above ? head : foot;
      // A line beside the passage on the note's side (a Chinese book's, left of
      // its column): the note beyond it, with room between, whatever the fonts
      // (a heavy wave reached past the half leading, and the note sat on it).
      var markSize = parseFloat(getComputedStyle(mark).fontSize) || size;
      var reach = R.markReach(mark, markSize, vertical, leftward, above);
      if (reach > 0) {
        if (vertical) {
          // (Placed by the line alone, which lies beyond the column's own
          // edge: two fifths of an em from it to the note's words, about,
          // the line reckoned a little wide. Words with nothing behind them
          // are placed by their letters: their own line's leading is empty,
          // and a character is drawn a tenth of an em inside its own; on
          // paper, by the paper. A font that drew its characters half an em
          // aside down a column once put them on the line: LXGW WenKai,
          // mended where it is copied.)
          var cardStyle = getComputedStyle(card);
          var bare = cardStyle.backgroundImage === 'none' && R.isClear(cardStyle.backgroundColor) && cardStyle.boxShadow === 'none'
            && !(parseFloat(cardStyle.borderInlineStartWidth) > 0) && !(parseFloat(cardStyle.borderInlineEndWidth) > 0);
          var inset = bare ? Math.max((parseFloat(cardStyle.lineHeight) || cardSize * 1.2) - cardSize, 0) / 2 + cardSize * 0.1 : 0;
          var clearance = markSize * 0.25 - gap - inset;
          var centre = (p.left + p.right) / 2;
          // (Further along the lines' way, the note's side: left in vertical-rl, unless above.)
          var onLeft = leftward !== above;
          edge = onLeft ? centre - markSize / 2 - reach - clearance : centre + markSize / 2 + reach + clearance;
        } else if (!above) {
          // (From the baseline, about a fifth of an em above the text's foot.)
          edge = Math.max(edge, p.bottom - markSize * 0.2 + reach + Math.max(markSize * 0.25, cardSize * 0.12));
        }
      }
      // (A line set right to left, as Arabic or Hebrew: it begins at the right, so the room,
      // the way back to the line's start and the holder's lead are all measured from there,
      // and the start margin the card is shifted by is its right one. Reckoned left to right,
      // a note was drawn off the page.)
      var rtl = !vertical && style.direction === 'rtl';
      var room = column ? (vertical ? column.bottom - p.top : rtl ? p.right - column.left : column.right - p.left) : size * 20;
      var full = column ? (vertical ? column.height : column.width) : size * 30;
      var before = column ? (vertical ? p.top - column.top : rtl ? column.right - p.right : p.left - column.left) : 0;
      // How far along the line from the passage's first letter (on that line) the holder is.
      var lead = Math.max(vertical ? h.top - p.top : rtl ? p.right - h.right : h.left - p.left, 0);
      // As wide as the line from the passage on; where that is narrow, wider,
      // shifted back so as to end with the column.
      var least = Math.min(full, Math.max(full * 0.45, size * 8));
      var widest = room >= least ? room : least;
      card.style.setProperty('max-inline-size', Math.max(widest, size * 2) + 'px', 'important');
      var gapName = above ? 'padding-block-end' : 'padding-block-start';
      if (above) {
        // Hung from the line's foot: as deep as the line, and the gap above it.
        holder.style.setProperty('vertical-align', 'bottom', 'important');
        holder.style.setProperty('padding-block-end', Math.max(Math.abs(foot - edge) + gap, 0) + 'px', 'important');
      } else {
        var depth = vertical ? (leftward ? h.right - edge : edge - h.left) : edge - h.top;
        holder.style.setProperty('padding-block-start', Math.max(depth + gap, 0) + 'px', 'important');
      }
      card.style.removeProperty('display');
      var c = card.getBoundingClientRect(), extent = vertical ? c.height : c.width;
      var lines = (vertical ? c.width : c.height) / ((parseFloat(getComputedStyle(card).lineHeight) || size) || 1);
      if (lines > 2.6 && before > full * 0.2) {
        // Long, from far along the line: its first line from the passage's
        // first letter, the rest across the whole column, as a paragraph
        // indented on its first line (no empty strip beside it).
        card.style.setProperty('inline-size', full + 'px', 'important');
        card.style.setProperty('max-inline-size', full + 'px', 'important');
        card.style.setProperty('margin-inline-start', (-before - lead) + 'px', 'important');
        card.style.setProperty('text-indent', before + 'px', 'important');
      } else if (extent > room + 1) {
        var shift = Math.max(room - extent, -before);
        card.style.setProperty('margin-inline-start', (shift - lead) + 'px', 'important');
      } else if (lead > 0.5) {
        card.style.setProperty('margin-inline-start', -lead + 'px', 'important');
      }
      // Another note already in that gap, where this one would be: beyond it.
      for (var tries = 0; tries < 6; tries++) {
        c = card.getBoundingClientRect();
        var further = 0;
        for (var k = 0; k < placed.length; k++) {
          var o = placed[k].getBoundingClientRect();
          if (o.left < c.right - 1 && o.right > c.left + 1 && o.top < c.bottom - 1 && o.bottom > c.top + 1) {
            further = Math.max(further, vertical ? (leftward !== above ? c.right - o.left : o.right - c.left) : (above ? c.bottom - o.top : o.bottom - c.top));
          }
        }
        if (further <= 0) { break; }
        var now = parseFloat(holder.style.getPropertyValue(gapName)) || 0;
        holder.style.setProperty(gapName, (now + further + gap) + 'px', 'important');
      }
      placed.push(card);
    });
  };

  // A note in a margin of the page beside its passage (the left or right
  // one, level with the passage's line; the top or bottom one, at its
  // first letter): a box of its own, out of the text's way, held there by
  // the holder at the passage. False where that margin is too narrow for
  // it (it then goes under the line).
  R.placeInMargin = function (holder, card, p, placement, size, vertical, placed) {
    var box = R.pageBox(p);
    if (!box) { return false; }
    var side = placement === 'leftMargin' || placement === 'rightMargin';
    var gap = Math.max(size * 0.3, 4);
    var room = placement === 'leftMargin' ? box.left - box.outerLeft : placement === 'rightMargin' ? box.outerRight - box.right
      : placement === 'topMargin' ? box.top - box.outerTop : box.outerBottom - box.bottom;
    if (!isFinite(room) || room - 2 * gap < (side ? size * 2.5 : size * 1.3)) { return false; }
    // Out of the text's columns (inside them WebKit puts a box moved up or
    // down, transformed even, in another column: one long strip to it),
    // into a layer over the page that moves with the pages; in the type
    // it had by its passage.
    var had = getComputedStyle(card);
    var look = { 'font-size': had.fontSize, 'line-height': had.lineHeight, 'font-family': had.fontFamily, 'color': had.color,
                 'writing-mode': had.writingMode };
    var layer = R.marginLayer();
    layer.appendChild(card);
    Object.keys(look).forEach(function (name) { if (look[name]) { card.style.setProperty(name, look[name], 'important'); } });
    card.style.setProperty('display', 'block', 'important');
    card.style.setProperty('pointer-events', 'auto', 'important');
    card.style.setProperty('position', 'absolute', 'important');
    card.style.setProperty('margin', '0', 'important');
    card.style.setProperty('max-block-size', 'none', 'important');
    card.style.setProperty('overflow', 'hidden', 'important');
    var across = isFinite(box.bottom - box.top) ? box.bottom - box.top : (window.innerHeight || 600);
    card.style.setProperty('max-width', (side ? room - 2 * gap : box.right - box.left) + 'px', 'important');
    card.style.setProperty('max-height', (side ? across : room - 2 * gap) + 'px', 'important');
    var c = card.getBoundingClientRect(), x, y;
    if (placement === 'leftMargin') { x = box.left - gap - c.width; y = p.top; }
    else if (placement === 'rightMargin') { x = box.right + gap; y = p.top; }
    else {
      // (Down a vertical page, its right edge at the passage's column.)
      x = vertical ? p.right - c.width : p.left;
      y = placement === 'topMargin' ? box.top - gap - c.height : box.bottom + gap;
    }
    // On the page, and clear of a note already in that margin.
    var keep = function () {
      if (side) { y = Math.max(isFinite(box.top) ? box.top : y, Math.min(y, isFinite(box.bottom) ? box.bottom - c.height : y)); }
      else { x = Math.max(box.left, Math.min(x, box.right - c.width)); }
    };
    keep();
    for (var tries = 0; tries < 6; tries++) {
      var moved = false;
      for (var k = 0; k < placed.length; k++) {
        var o = placed[k].getBoundingClientRect();
        if (o.left < x + c.width - 1 && o.right > x + 1 && o.top < y + c.height - 1 && o.bottom > y + 1) {
          if (side) { y = o.bottom + gap; } else if (vertical) { x = o.left - gap - c.width; } else { x = o.right + gap; }
          moved = true;
        }
      }
      if (!moved) { break; }
    }
    var origin = layer.getBoundingClientRect();
    card.style.setProperty('left', (x - origin.left) + 'px', 'important');
    card.style.setProperty('top', (y - origin.top) + 'px', 'important');
    return true;
  };

  // Notes in the margins: a layer over the page, out of the text's columns,
  // moved with the pages as the body is (R.place).
  R.marginLayer = function () {
    var layer = document.getElementById('reader-margin-notes');
    if (!layer) {
      layer = document.createElement('div');
      layer.id = 'reader-margin-notes';
      layer.setAttribute('aria-hidden', 'true');
      layer.setAttribute('style', 'position: absolute !important; left: 0; top: 0; width: 0 !important; height: 0 !important;'
        + ' overflow: visible !important; z-index: 3; pointer-events: none; margin: 0 !important; padding: 0 !important;');
      document.documentElement.appendChild(layer);
    }
    R.moveMarginLayer();
    return layer;
  };

  R.moveMarginLayer = function () {
    var layer = document.getElementById('reader-margin-notes'), body = document.body;
    if (!layer || !body) { return; }
    layer.style.left = (parseFloat(body.style.getPropertyValue('margin-left')) || 0) + 'px';
    layer.style.top = (parseFloat(body.style.getPropertyValue('margin-top')) || 0) + 'px';
  };

  // The text's column on the page a box is on, and the page's edges about
  // it (the margins between): {left, right, top, bottom} of the text,
  // {outerLeft, outerRight, outerTop, outerBottom} of the page. Pages are
  // columns (one or two a screen) with the body's padding their margins;
  // scrolled, there are side margins only.
  R.pageBox = function (rect) {
    var body = document.body;
    if (!body) { return null; }
    var b = body.getBoundingClientRect(), s = getComputedStyle(body);
    var pl = parseFloat(s.paddingLeft) || 0, pr = parseFloat(s.paddingRight) || 0;
    var pt = parseFloat(s.paddingTop) || 0, pb = parseFloat(s.paddingBottom) || 0;
    if (!R.paged) {
      return { left: b.left + pl, right: b.right - pr, top: -Infinity, bottom: Infinity,
               outerLeft: b.left, outerRight: b.right, outerTop: -Infinity, outerBottom: Infinity };
    }
    var width = R.width || b.width, height = R.height || b.height;
    var span = parseFloat(s.columnWidth) || 0, between = parseFloat(s.columnGap) || 0, pitch = span + between;
    if (!(pitch > 0)) { return null; }
    if (R.vertical) {
      // Pages one below another, each a column as tall as the text.
      var k = Math.max(0, Math.floor((rect.top - (b.top + pt) + between / 2) / pitch)), top = b.top + pt + k * pitch;
      return { left: b.left + pl, right: b.left + width - pr, top: top, bottom: top + span,
               outerLeft: b.left, outerRight: b.left + width, outerTop: top - pt, outerBottom: top + span + pb };
    }
    // (Between two pages side by side, the gap is the left one's right margin and the right one's left.)
    var n = Math.max(0, Math.floor((rect.left - (b.left + pl) + between / 2) / pitch)), left = b.left + pl + n * pitch;
    return { left: left, right: left + span, top: b.top + pt, bottom: b.top + height - pb,
             outerLeft: left - pl, outerRight: left + span + pr, outerTop: b.top, outerBottom: b.top + height };
  };

  // Whether a colour is none at all (transparent, or of no alpha).
  R.isClear = function (color) {
    if (!color || color === 'transparent') { return true; }
    var parts = /rgba?\(([^)]*)\)/.exec(color);
    if (!parts) { return false; }
    var values = parts[1].split(/[\s,\/]+/).filter(Boolean);
    return values.length >= 4 && parseFloat(values[3]) === 0;
  };

  // How far a passage's line (under it, or beside it down a vertical page)
  // reaches on the side its note is written (`above`: the side before the
  // line), from the characters' em box (vertical) or the baseline (across),
  // in px; none if it is on the other side.
  R.markReach = function (mark, size, vertical, leftward, above) {
    var reach = parseFloat(mark.getAttribute('data-mark-reach'));
    if (!(reach > 0)) { return 0; }
    if (vertical) {
      var right = (mark.style.getPropertyValue('text-underline-position') || '').indexOf('right') >= 0;
      // The note's side: left in vertical-rl (right above the line); the other way in vertical-lr.
      if (right === (leftward !== !!above)) { return 0; }
      return ((parseFloat(mark.getAttribute('data-mark-gap')) || 0) + reach) * size;
    }
    if (above) { return 0; }
    return ((parseFloat(mark.getAttribute('data-mark-offset')) || 0) + reach) * size;
  };

  // Where the sentence about a passage begins (`before`) or ends, within
  // its block: just after the full stop (with any closing quote and the
  // space) before the passage, else the block's start; just after the
  // one that ends the passage's sentence, else the block's end. As a place
  // to put something in the line: {parent, before}; out of a note's
  // marked words when the place is at their edge.
  R.sentenceEdge = function (element, before) {
    var block = R.blockOf(element);
    if (!block) { return null; }
    var walker = document.createTreeWalker(block, NodeFilter.SHOW_TEXT, null), node, nodes = [], text = '', first = -1, last = -1;
    while ((node = walker.nextNode())) {
      if (element.contains(node)) {
        if (first < 0) { first = text.length; }
        last = text.length + node.nodeValue.length;
      }
      nodes.push({ node: node, start: text.length });
      text += node.nodeValue;
    }
    if (first < 0 || !nodes.length) { return null; }
    var stop = /[.!?。！？…]/, wide = /[。！？…]/, closing = /["'”’»)）」』\]]/;
    // A full stop ending a sentence: one of the wide ones, or one followed by a space (or the end).
    var ends = function (i) {
      if (!stop.test(text[i])) { return false; }
      if (wide.test(text[i])) { return true; }
      var j = i + 1;
      while (j < text.length && closing.test(text[j])) { j++; }
      return j >= text.length || /\s/.test(text[j]);
    };
    var at;
    if (before) {
      at = 0;
      for (var i = first - 1; i >= 0; i--) {
        if (ends(i)) {
          var j = i + 1;
          while (j < first && closing.test(text[j])) { j++; }
          while (j < first && /\s/.test(text[j])) { j++; }
          at = j;
          break;
        }
      }
    } else {
      at = text.length;
      for (var e = Math.max(first, last - 1); e < text.length; e++) {
        if (ends(e)) {
          var f = e + 1;
          while (f < text.length && closing.test(text[f])) { f++; }
          at = f;
          break;
        }
      }
    }
    for (var n = 0; n < nodes.length; n++) {
      var entry = nodes[n], length = entry.node.nodeValue.length;
      if (before ? at < entry.start + length : at <= entry.start + length) {
        var offset = at - entry.start, target = entry.node;
        var place = offset <= 0 ? { parent: target.parentNode, before: target }
          : offset >= length ? { parent: target.parentNode, before: target.nextSibling }
          : (function () { var rest = target.splitText(offset); return { parent: rest.parentNode, before: rest }; })();
        // At the edge of a note's marked words: outside them, not under their colour.
        while (place.parent && place.parent !== block && place.parent.classList && place.parent.classList.contains('reader-note')) {
          var holderOf = place.parent;
          if (place.before === holderOf.firstChild || (place.before && place.before.previousSibling === null)) {
            place = { parent: holderOf.parentNode, before: holderOf };
          } else if (!place.before) {
            place = { parent: holderOf.parentNode, before: holderOf.nextSibling };
          } else {
            break;
          }
        }
        return place;
      }
    }
    return { parent: block, before: null };
  };

  // The part of a block in the column a box is in.
  R.columnOf = function (block, box) {
    var parts = block.getClientRects(), middleX = (box.left + box.right) / 2, middleY = (box.top + box.bottom) / 2;
    for (var f = 0; f < parts.length; f++) {
      var q = parts[f];
      if (middleX >= q.left - 1 && middleX <= q.right + 1 && middleY >= q.top - 1 && middleY <= q.bottom + 1) { return q; }
    }
    for (var g = 0; g < parts.length; g++) {
      if (middleX >= parts[g].left - 1 && middleX <= parts[g].right + 1) { return parts[g]; }
    }
    return parts.length ? parts[0] : null;
  };

  // Lines beside the words of a vertical page (underlines, wavy and the
  // rest) set against the characters themselves. WebKit on iOS measures
  // them from the font's line box, which can lie far outside the
  // characters (寒蟬端黑宋: ascent 1.151 em, descent 0.286), so a line sat
  // nearer the next column than its own words. On the left of Chinese
  // (專名號 and 書名號 are), on the right of Japanese and Korean (傍線).
  // Across a page: as set.
  R.fitSideLines = function () {
    R.fitSpacedLines();
    var overhangs = {}, root = document.documentElement;
    var language = (root.getAttribute('lang') || root.getAttribute('xml:lang') || '').toLowerCase();
    // A marker's stroke (over the lower half of the words across) lies along their side down a
    // vertical page, where an underline goes: across the column it covered its lower half, so
    // only the later half of the passage was marked.
    Array.prototype.forEach.call(document.querySelectorAll('span.reader-note[data-marker]'), function (span) {
      var style = getComputedStyle(span), ink = span.getAttribute('data-marker');
      var near = span.closest('[lang]'), own = near ? near.getAttribute('lang').toLowerCase() : language;
      var way = !/^vertical/.test(style.writingMode || style.webkitWritingMode || '') ? 'to bottom' : /^(ja|ko)/.test(own) ? 'to right' : 'to left';
      span.style.setProperty('background-image', 'linear-gradient(' + way + ', transparent 52%, ' + ink + ' 52%)', 'important');
    });
    Array.prototype.forEach.call(document.querySelectorAll('span.reader-note[data-mark-gap]'), function (span) {
      var style = getComputedStyle(span);
      if (!/^vertical/.test(style.writingMode || style.webkitWritingMode || '')) {
        span.style.removeProperty('text-underline-position');
        span.style.setProperty('text-underline-offset', span.getAttribute('data-mark-offset') || 'auto', 'important');
        return;
      }
      // How far the line box reaches past the em box each side (centred on it), per face.
      var size = parseFloat(style.fontSize) || 16, key = style.fontFamily + '|' + style.fontWeight + '|' + style.fontStyle;
      if (!(key in overhangs)) {
        var rect = span.getClientRects()[0];
        overhangs[key] = rect ? Math.max(0, (rect.width - size) / 2 / size) : 0;
      }
      var near = span.closest('[lang]'), own = near ? near.getAttribute('lang').toLowerCase() : language;
      span.style.setProperty('text-underline-position', /^(ja|ko)/.test(own) ? 'right' : 'left', 'important');
      // (A WebKit without left and right: under, the line-under side, the left.)
      if (!span.style.getPropertyValue('text-underline-position')) { span.style.setProperty('text-underline-position', 'under', 'important'); }
      span.style.setProperty('text-underline-offset', (parseFloat(span.getAttribute('data-mark-gap')) - overhangs[key]).toFixed(3) + 'em', 'important');
    });
  };

  // The marks drawn as a line (under, through), and the decoration each is.
  R.lineMarks = { underline: 'underline', wavy: 'underline', doubleUnderline: 'underline', dottedUnderline: 'underline',
                  dashedUnderline: 'underline', strike: 'line-through' };

  // Lines across words set further apart (Themes & Settings' word spacing,
  // Easier to Read): WebKit leaves the room word spacing adds out of a
  // text line, so every word had a line of its own. There they are drawn
  // as the passage's background instead, under (or through) the spaces
  // too, a line's piece on each line it runs over. Down a vertical page,
  // or with words as they come, the browser's own lines.
  R.fitSpacedLines = function () {
    var baselines = {};
    // The book's own underlined links have the same lines: drawn so as well (in their colour, finer).
    Array.prototype.forEach.call(document.querySelectorAll('a[href]:not([data-line])'), function (link) {
      var style = getComputedStyle(link);
      if (!/underline/.test(style.textDecorationLine || '') || (parseFloat(style.wordSpacing) || 0) <= 0.5) { return; }
      link.setAttribute('data-line', 'link');
      link.setAttribute('data-line-ink', style.textDecorationColor || style.color);
      link.setAttribute('data-line-weight', '1');
    });
    Array.prototype.forEach.call(document.querySelectorAll('span.reader-note[data-line], a[data-line]'), function (span) {
      var style = getComputedStyle(span), mark = span.getAttribute('data-line');
      var spaced = (parseFloat(style.wordSpacing) || 0) > 0.5 && !/^vertical/.test(style.writingMode || style.webkitWritingMode || '');
      var set = function (name, value) { span.style.setProperty(name, value, 'important'); };
      if (!spaced) {
        if (span.hasAttribute('data-line-drawn')) {
          ['background-image', 'background-size', 'background-position', 'background-repeat', '-webkit-box-decoration-break'].forEach(function (name) {
            span.style.removeProperty(name);
          });
          set('text-decoration-line', R.lineMarks[mark] || 'underline');
          span.removeAttribute('data-line-drawn');
        }
        return;
      }
      var em = parseFloat(style.fontSize) || 16, weight = parseFloat(span.getAttribute('data-line-weight')) || 1;
      var ink = span.getAttribute('data-line-ink') || 'currentColor';
      // Where the baseline is in the passage's box (the same on each of its lines), per face.
      var key = style.fontFamily + '|' + style.fontSize + '|' + style.fontWeight + '|' + style.fontStyle;
      if (!(key in baselines)) {
        var probe = document.createElement('span');
        probe.style.cssText = 'display:inline-block;width:0;height:0;margin:0;padding:0;border:0;vertical-align:baseline';
        span.insertBefore(probe, span.firstChild);
        var box = span.getClientRects()[0];
        baselines[key] = box ? probe.getBoundingClientRect().top - box.top : em * 0.9;
        probe.remove();
      }
      var base = baselines[key], px = function (value) { return value.toFixed(2) + 'px'; };
      var band = function (y, height) {
        return { image: 'linear-gradient(' + ink + ', ' + ink + ')', size: '100% ' + px(height), y: y, repeat: 'no-repeat' };
      };
      var layers = [];
      switch (mark) {
        case 'underline':
          layers.push(band(base + 0.1 * em, Math.max(1, 0.12 * em * weight)));
          break;
        case 'link':
          layers.push(band(base + 0.1 * em, Math.max(1, 0.06 * em)));
          break;
        case 'doubleUnderline':
          var line = Math.max(1, 0.06 * em * weight);
          layers.push(band(base + 0.08 * em, line), band(base + 0.08 * em + line * 2.5, line));
          break;
        case 'dottedUnderline':
          var dot = Math.max(1.5, 0.12 * em * weight);
          layers.push({ image: 'radial-gradient(circle closest-side, ' + ink + ' 80%, transparent 100%)', size: px(dot * 2) + ' ' + px(dot),
                        y: base + 0.1 * em, repeat: 'repeat-x' });
          break;
        case 'dashedUnderline':
          var dash = Math.max(1, 0.09 * em * weight);
          layers.push({ image: 'linear-gradient(to right, ' + ink + ' 0 62%, transparent 62% 100%)', size: px(0.45 * em) + ' ' + px(dash),
                        y: base + 0.11 * em, repeat: 'repeat-x' });
          break;
        case 'wavy':
          // One wave a third of an em long, its line as heavy as chosen.
          var stroke = Math.max(1, 0.07 * em * weight), length = 0.36 * em, rise = 0.07 * em, height = Math.ceil(rise * 2 + stroke + 2);
          var middle = height / 2;
          var wave = '<svg xmlns="http://www.w3.org/2000/svg" width="' + length.toFixed(2) + '" height="' + height + '">' +
            '<path d="M0 ' + middle + ' Q' + (length / 4).toFixed(2) + ' ' + (middle - rise * 2).toFixed(2) + ' ' + (length / 2).toFixed(2) + ' ' + middle +
            ' T' + length.toFixed(2) + ' ' + middle + '" fill="none" stroke="' + ink + '" stroke-width="' + stroke.toFixed(2) + '"/></svg>';
          layers.push({ image: 'url("data:image/svg+xml,' + encodeURIComponent(wave) + '")', size: px(length) + ' ' + height + 'px',
                        y: base + 0.2 * em - middle, repeat: 'repeat-x' });
          break;
        case 'strike':
          var through = Math.max(1, 0.1 * em * weight);
          layers.push(band(base - 0.28 * em - through / 2, through));
          break;
      }
      if (!layers.length) { return; }
      set('text-decoration-line', 'none');
      set('background-image', layers.map(function (layer) { return layer.image; }).join(', '));
      set('background-size', layers.map(function (layer) { return layer.size; }).join(', '));
      set('background-position', layers.map(function (layer) { return '0 ' + px(layer.y); }).join(', '));
      set('background-repeat', layers.map(function (layer) { return layer.repeat; }).join(', '));
      set('-webkit-box-decoration-break', 'clone');
      span.setAttribute('data-line-drawn', '');
    });
  };

  // How the words of a passage are marked. Above the theme's own rules,
  // which clear every background and line.
  R.markStyle = function (span, note) {
    var set = function (name, value) { span.style.setProperty(name, value, 'important'); };
    if (R.lineMarks[note.mark]) {
      span.setAttribute('data-line', note.mark);
      span.setAttribute('data-line-ink', note.ink);
      span.setAttribute('data-line-weight', String(note.weight || 1));
    }
    // A line as heavy as chosen.
    var weight = note.weight || 1, em = function (size) { return (size * weight).toFixed(3) + 'em'; };
    // A line under the words: how far below them across, and (beside them
    // down a vertical page) how far from the characters (R.fitSideLines);
    // and how wide the line is drawn, its wave too (a note beside it is
    // written clear of it, R.markReach).
    var under = function (offset, gap, reach) {
      set('text-underline-offset', offset);
      span.setAttribute('data-mark-offset', offset);
      span.setAttribute('data-mark-gap', String(gap));
      span.setAttribute('data-mark-reach', (reach * weight).toFixed(3));
    };
    switch (note.mark) {
      case 'marker':
        set('background-color', 'transparent');
        set('background-image', 'linear-gradient(to bottom, transparent 52%, ' + note.color + ' 52%)');
        // (Down a vertical page, beside the words instead: R.fitSideLines.)
        span.setAttribute('data-marker', note.color);
        break;
      case 'underline':
        set('text-decoration-line', 'underline');
        set('text-decoration-color', note.ink);
        set('text-decoration-thickness', em(0.12));
        under('0.18em', 0.08, 0.12);
        break;
      case 'wavy':
        set('text-decoration-line', 'underline');
        set('text-decoration-style', 'wavy');
        set('text-decoration-color', note.ink);
        set('text-decoration-thickness', em(0.07));
        under('0.2em', 0.1, 0.16);
        break;
      case 'box':
        set('box-shadow', 'inset 0 0 0 ' + (1.5 * weight).toFixed(2) + 'px ' + note.ink);
        set('-webkit-box-decoration-break', 'clone');
        set('padding', '0 0.08em');
        break;
      case 'strike':
        set('text-decoration-line', 'line-through');
        set('text-decoration-color', note.ink);
        set('text-decoration-thickness', em(0.1));
        break;
      case 'doubleUnderline':
        set('text-decoration-line', 'underline');
        set('text-decoration-style', 'double');
        set('text-decoration-color', note.ink);
        set('text-decoration-thickness', em(0.06));
        under('0.16em', 0.06, 0.18);
        break;
      case 'dottedUnderline':
        set('text-decoration-line', 'underline');
        set('text-decoration-style', 'dotted');
        set('text-decoration-color', note.ink);
        set('text-decoration-thickness', em(0.12));
        under('0.18em', 0.08, 0.12);
        break;
      case 'dashedUnderline':
        set('text-decoration-line', 'underline');
        set('text-decoration-style', 'dashed');
        set('text-decoration-color', note.ink);
        set('text-decoration-thickness', em(0.09));
        under('0.18em', 0.08, 0.09);
        break;
      case 'circle':
        set('box-shadow', 'inset 0 0 0 ' + (1.5 * weight).toFixed(2) + 'px ' + note.ink);
        set('-webkit-box-decoration-break', 'clone');
        set('padding', '0 0.2em');
        span.style.setProperty('border-radius', '0.9em', 'important');
        return;
      case 'emphasisDots':
        // A dot by each character (著重号): under it across, beside it down.
        set('-webkit-text-emphasis-style', 'filled dot');
        set('-webkit-text-emphasis-color', note.ink);
        set('-webkit-text-emphasis-position', 'under right');
        break;
      case 'colouredWords':
        // (A WebView before 111 has no color-mix: the note's own colour, set first, stays.)
        set('color', note.tint);
        set('color', 'color-mix(in srgb, ' + note.tint + ' 78%, currentColor)');
        break;
      case 'none':
        break;
      default:
        set('background-color', note.color);
    }
    span.style.setProperty('border-radius', '2px');
  };

  // The shapes a note's words take, once per page.
  R.noteShapes = function () {
    if (document.getElementById('reader-note-shapes')) { return; }
    var style = document.createElement('style');
    style.id = 'reader-note-shapes';
    style.textContent = [
      // The way back to a note whose link leads here: a small label in its colour.
      'span.reader-note-backlink { display: inline-block !important; margin: 0 0.15em !important; padding: 0 0.5em !important;',
      '  border-radius: 0.8em; font-size: 0.7em !important; font-weight: 600 !important; line-height: 1.6 !important; vertical-align: 0.12em;',
      '  text-indent: 0 !important; white-space: nowrap !important; color: #fff !important; background: var(--note-ink) !important;',
      '  -webkit-user-select: none; user-select: none; cursor: pointer; letter-spacing: normal !important; }',
      'span.reader-note-backlink::before { content: "↩︎ " attr(data-label) !important; }',
      // A link's badge: the link symbol, white, on a round of the note's colour.
      'span.reader-note-link { display: inline-block !important; inline-size: 1.15em; block-size: 1.15em; margin: 0 0.1em !important;',
      '  padding: 0 !important; vertical-align: -0.2em; border-radius: 50%; background: var(--note-ink) !important;',
      '  text-indent: 0 !important; -webkit-user-select: none; user-select: none; cursor: pointer; }',
      'span.reader-note-link::after { content: "" !important; display: block; inline-size: 100%; block-size: 100%; background: #fff !important;',
      '  -webkit-mask: url("data:image/svg+xml;utf8,<svg xmlns=%27http://www.w3.org/2000/svg%27 viewBox=%270 0 24 24%27 fill=%27none%27 stroke=%27black%27 stroke-width=%272.8%27 stroke-linecap=%27round%27><path d=%27M10 14a4.5 4.5 0 0 0 6.4 0l3-3a4.5 4.5 0 0 0-6.4-6.4l-1.2 1.2%27/><path d=%27M14 10a4.5 4.5 0 0 0-6.4 0l-3 3a4.5 4.5 0 0 0 6.4 6.4l1.2-1.2%27/></svg>") center / 70% no-repeat; }',
      'span.reader-note-tip::after { content: "" !important; display: inline-block !important; width: 0.7em; height: 0.7em;',
      '  margin: 0 0.1em 0 0.25em; vertical-align: 0.3em; background: var(--note-ink) !important;',
      '  border-radius: 50% 50% 50% 0; transform: rotate(-45deg); box-shadow: 0 1px 2px rgba(0,0,0,0.25); }',
      'span.reader-note-card::before { content: attr(data-note-text) !important; }',
      // Who made it, small and faint under its words (beside them in a gloss).
      'span.reader-note-card[data-note-author]::after { content: attr(data-note-author) !important; display: block; font-size: 0.72em;',
      '  font-style: italic; opacity: 0.6; text-align: end; line-height: 1.3; }',
      'span.reader-note-card.reader-note-inline[data-note-author]::after { display: inline; margin-inline-start: 0.5em; }',
      'span.reader-note-card {',
      '  box-sizing: border-box; white-space: pre-wrap !important; -webkit-user-select: none; user-select: none;',
      '  text-indent: 0 !important; text-align: start !important; font-family: var(--note-font) !important;',
      '  font-size: calc(1em * var(--note-scale, 0.85)) !important; font-weight: var(--note-weight, normal) !important; font-style: normal !important;',
      '  line-height: 1.35 !important; letter-spacing: var(--note-letters, normal) !important; word-spacing: var(--note-spaces, normal) !important;',
      '  color: #1c1c1e !important; background-color: var(--note-paper) !important;',
      '  background-image: var(--note-pattern) !important; background-size: var(--note-pattern-size) !important;',
      '  background-origin: border-box !important; -webkit-hyphens: manual; hyphens: manual; }',
      'span.reader-note-card.reader-note-bookfont { font-family: inherit !important; }',
      // On the page itself (clear paper, words alone, a gloss): in the note's colour, blended with the text's.
      // (A WebView before 111 has no color-mix, and a rule with var() in it is not dropped where it cannot be worked
      // out but leaves the property unset: so the mixed colours are only for those that mix them, the plain ones before.)
      'span.reader-note-card.reader-note-onpage { color: var(--note-tint) !important; }',
      '@supports (color: color-mix(in srgb, red 50%, blue)) { span.reader-note-card.reader-note-onpage { color: color-mix(in srgb, var(--note-tint) 72%, currentColor) !important; } }',
      // Words given a colour of their own: that, on paper and on the page alike.
      'span.reader-note-card.reader-note-words { color: var(--note-words) !important; }',
      // A boldness of its own: thickened (or not) as chosen, whatever the page's text is.
      'span.reader-note-card.reader-note-weighted { -webkit-text-stroke-width: var(--note-stroke, 0) !important;',
      '  -webkit-text-stroke-color: currentColor !important; text-shadow: none !important; }',
      // The holder: nothing wide, at the passage's first letter; it opens the gap the note is written in.
      'span.reader-note-holder { display: inline-block !important; inline-size: 0 !important; vertical-align: top !important;',
      '  margin: 0 !important; padding-inline: 0 !important; padding-block-end: 0 !important; text-indent: 0 !important;',
      '  background: none !important; border: 0 !important; overflow: visible !important; white-space: normal !important;',
      '  -webkit-user-select: none; user-select: none; }',
      // A paragraph of its own, before or after the passage's.
      'span.reader-note-paragraph { display: block !important; margin: 0.4em 0 !important; padding: 0 !important; text-indent: 0 !important;',
      '  background: none !important; border: 0 !important; -webkit-user-select: none; user-select: none; }',
      'span.reader-note-paragraph > span.reader-note-card { display: block !important; inline-size: fit-content; max-inline-size: 100%; }',
      'span.reader-note-holder > span.reader-note-card { display: block !important; inline-size: max-content;',
      '  max-block-size: 45vh; overflow: hidden; margin-block: 0 0.25em !important; }',
      // Its point towards the passage's first letter, above.
      'span.reader-note-bubble { padding: 0.22em 0.6em 0.28em; border-radius: 0.9em;',
      '  border-start-start-radius: 0.12em; box-shadow: 0 0.5px 1.5px rgba(0,0,0,0.16); }',
      'span.reader-note-sticky { padding: 0.28em 0.6em 0.32em; border-radius: 2px;',
      '  box-shadow: 0 1px 3px rgba(0,0,0,0.16); transform: rotate(-0.8deg); }',
      'span.reader-note-callout { padding: 0.18em 0.6em 0.22em; border-inline-start: 2.5px solid var(--note-ink) !important;',
      '  border-start-end-radius: 0.4em; border-end-end-radius: 0.4em; }',
      'span.reader-note-plain { padding: 0 0.1em; background: none !important; }',
      'span.reader-note-label { padding: 0.06em 0.6em 0.1em; border-radius: 999px;',
      '  box-shadow: inset 0 0 0 0.5px var(--note-ink); }',
      'span.reader-note-quote { padding: 0.1em 0.6em 0.14em;',
      '  border-inline-start: 2px solid var(--note-ink) !important; }',
      '@supports (color: color-mix(in srgb, red 50%, blue)) { span.reader-note-label { box-shadow: inset 0 0 0 0.5px color-mix(in srgb, var(--note-ink) 45%, transparent); } }',
      '@supports (color: color-mix(in srgb, red 50%, blue)) { span.reader-note-quote { border-inline-start: 2px solid color-mix(in srgb, var(--note-ink) 60%, transparent) !important; } }',
      // A gloss: in the line, right after the passage.
      'span.reader-note-card.reader-note-inline { display: inline !important; line-height: inherit !important;',
      '  margin-inline: 0.15em; padding: 0 0.15em; border-radius: 0.2em; -webkit-box-decoration-break: clone; box-decoration-break: clone; }'
    ].join('\n');
    (document.head || document.documentElement).appendChild(style);
  };

  R.noteAt = function (x, y) {
    var node = document.elementFromPoint(x, y);
    while (node) {
      // A note's link badge: "link:" and the note.
      if (node.getAttribute && node.getAttribute('data-note-link')) { return 'link:' + node.getAttribute('data-note-link'); }
      // The way back to a note whose link leads here: "back:" and the note.
      if (node.getAttribute && node.getAttribute('data-note-backlink')) { return 'back:' + node.getAttribute('data-note-backlink'); }
      if (node.getAttribute && node.getAttribute('data-note')) { return node.getAttribute('data-note'); }
      node = node.parentElement;
    }
    return '';
  };

  // The document's text from `radius` characters before a passage to as
  // many after it: what its ends may be moved over.
  R.textAround = function (start, end, radius) {
    if (!document.body) { return ''; }
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), all = '', node;
    while ((node = walker.nextNode())) { all += node.nodeValue; }
    var from = Math.max(0, Math.min(start, all.length) - radius);
    return JSON.stringify({ text: all.substring(from, Math.min(all.length, end + radius)), start: from });
  };

  // Where the reader is: the words selected, else the first character
  // on the page; with a few words from there, to name it.
  R.placeHere = function (shownOnly) {
    if (!document.body) { return ''; }
    // (The words chosen, wherever they are; or, shownOnly, those on the screen.)
    var selected = shownOnly ? null : R.selection();
    if (selected) {
      var chosen = JSON.parse(selected);
      return JSON.stringify({ start: chosen.start, length: chosen.end - chosen.start, text: chosen.text.replace(/\s+/g, ' ').trim().slice(0, 40) });
    }
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), node, all = '', position = 0, start = -1;
    var width = window.innerWidth, height = window.innerHeight;
    function shown(b) { return b.width > 0 && b.height > 0 && b.right > 0 && b.left < width && b.bottom > 0 && b.top < height; }
    // (And where the page ends: the last text on it, before the first laid out off it.)
    var lastNode = null, lastAt = 0;
    while ((node = walker.nextNode())) {
      var text = node.nodeValue;
      if (start >= 0 && /\S/.test(text)) {
        var span = document.createRange();
        span.selectNodeContents(node);
        var boxes = span.getClientRects(), on = boxes.length === 0 ? null : false;
        for (var b = 0; b < boxes.length && !on; b++) { on = shown(boxes[b]); }
        if (on === false) { break; }
        if (on) { lastNode = node; lastAt = position; }
      }
      if (start < 0 && /\S/.test(text)) {
        var whole = document.createRange();
        whole.selectNodeContents(node);
        var rects = whole.getClientRects(), seen = false;
        for (var i = 0; i < rects.length && !seen; i++) { seen = shown(rects[i]); }
        if (seen) {
          for (var k = 0; k < text.length; k++) {
            if (/\s/.test(text[k])) { continue; }
            var one = document.createRange();
            one.setStart(node, k);
            one.setEnd(node, k + 1);
            if (shown(one.getBoundingClientRect())) { start = position + k; break; }
          }
        }
      }
      if (start >= 0 && !lastNode) { lastNode = node; lastAt = position; }
      if (all.length < start + 80 || start < 0) { all += text; } else { all += ' '; }
      position += text.length;
    }
    var end = null;
    if (start >= 0 && lastNode) {
      // Its last character on the page: back in steps to one on it, then on to the last.
      var last = lastNode.nodeValue;
      var onPage = function (k) {
        if (/\s/.test(last[k])) { return false; }
        var one = document.createRange();
        one.setStart(lastNode, k);
        one.setEnd(lastNode, k + 1);
        return shown(one.getBoundingClientRect());
      };
      var probe = last.length - 1;
      while (probe > 0 && !onPage(probe)) { probe = Math.max(0, probe - 64); }
      if (onPage(probe)) {
        end = lastAt + probe + 1;
        for (var k2 = probe + 1; k2 < last.length; k2++) {
          if (/\s/.test(last[k2])) { continue; }
          if (!onPage(k2)) { break; }
          end = lastAt + k2 + 1;
        }
      }
    }
    if (start < 0) { start = 0; }
    return JSON.stringify({ start: start, end: end, text: all.substr(start, 60).replace(/\s+/g, ' ').trim().slice(0, 40) });
  };

  // Where an element starts in the document's text.
  R.offsetOfElement = function (node) {
    if (!node || !document.body) { return -1; }
    var before = document.createRange();
    before.selectNodeContents(document.body);
    before.setEnd(node, 0);
    return before.toString().length;
  };

  // The words a link leads to, marked for a moment: as many as it says,
  // else to the sentence's end (a few words at least, 120 at most).
  R.markArrival = function (target) {
    var at = target.kind === 'anchor' ? R.offsetOfElement(element(target.value)) : target.value;
    if (at < 0) { return; }
    var length = target.mark;
    if (!(length > 0)) {
      var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), node, all = '';
      while ((node = walker.nextNode())) { all += node.nodeValue; if (all.length > at + 160) { break; } }
      var after = all.substr(at, 160), end = after.search(/[.!?\u3002\uff01\uff1f][\u201d\u2019"')\]]*(\s|$)/);
      length = end >= 0 ? Math.max(end + 1, 12) : Math.min(after.length, 60);
      length = Math.min(length, 120);
    }
    R.flash(at, length);
  };

  // Words found, marked for a moment — without touching the page's text.

  // Words now on the page: the paragraphs in view, from the first mostly of text.
  R.pageSample = function () {
    var width = window.innerWidth, height = window.innerHeight, text = '';
    var blocks = document.querySelectorAll('p, li, blockquote, div');
    for (var i = 0; i < blocks.length && text.length < 260; i++) {
      var block = blocks[i];
      if (block.querySelector('p, div')) { continue; }
      var rect = block.getBoundingClientRect();
      if (rect.width <= 0 || rect.right <= 0 || rect.left >= width || rect.bottom <= 0 || rect.top >= height) { continue; }
      // (Furigana's readings left out: shown above their words on the page, not after them.)
      var words = block.querySelector('rt, rp') ? (function () {
        var copy = block.cloneNode(true);
        copy.querySelectorAll('rt, rp').forEach(function (reading) { reading.remove(); });
        return copy.textContent || '';
      })() : (block.innerText || '');
      words = words.replace(/\s+/g, ' ').trim();
      if (words.length < 2) { continue; }
      text += (text ? '\n' : '') + words;
    }
    return text.slice(0, 400);
  };

  document.addEventListener('click', function (event) {
    var node = event.target;
    while (node && node !== document.body) {
      if (node.tagName && node.tagName.toLowerCase() === 'a' && node.getAttribute('href')) { return; }
      node = node.parentNode;
    }
    var selection = window.getSelection();
    if (selection && !selection.isCollapsed) { return; }
    var note = R.noteAt(event.clientX, event.clientY);
    post({ type: 'tap', x: event.clientX, y: event.clientY, w: window.innerWidth, note: note });
  }, true);
  document.addEventListener('selectionchange', function () {
    var selection = window.getSelection();
    var active = !!(selection && !selection.isCollapsed && selection.toString().length > 0);
    if (active !== R.selecting) { R.selecting = active; post({ type: 'selection', active: active }); }
  });
  window.addEventListener('resize', function () { R.relayout(); });
  // Told four times a second at most: scrolled by itself, it would be every frame.
  function tellScroll() {
    post({ type: 'scroll', fraction: scrolledFraction() });
  }
  window.addEventListener('scroll', function () {
    if (R.paged) { if (window.scrollX || window.scrollY) { window.scrollTo(0, 0); } return; }
    // (Scrolled vertical text: where it is scrolled to noted, for the device turned.)
    notePlace();
    if (R.scrollTold) { R.scrollMoved = true; return; }
    tellScroll();
    R.scrollTold = setTimeout(function () {
      R.scrollTold = null;
      if (R.scrollMoved) { R.scrollMoved = false; tellScroll(); }
    }, 250);
  }, { passive: true });
  // Scrolled by itself, so many points a second (0 stops it); the chapter's end told, once.
  R.autoScroll = function (pace) {
    R.glide = pace;
    R.glideLast = 0;
    R.glideCarried = 0;
    if (pace > 0 && !R.gliding) { R.gliding = true; requestAnimationFrame(R.glideStep); }
  };
  R.glideStep = function (now) {
    if (!(R.glide > 0)) { R.gliding = false; return; }
    if (R.glideLast) {
      R.glideCarried += R.glide * Math.min(0.1, (now - R.glideLast) / 1000);
      // Whole device pixels: smaller steps round away to nothing.
      var pixel = 1 / (window.devicePixelRatio || 1);
      var steps = Math.floor(R.glideCarried / pixel);
      if (steps > 0) {
        R.glideCarried -= steps * pixel;
        // (Sideways: on to the left.)
        if (R.sideways) { window.scrollBy(-steps * pixel, 0); } else { window.scrollBy(0, steps * pixel); }
      }
      if (R.sideways ? R.throughX() >= scrollReach() - 1 : window.scrollY >= scrollRange() - 1) {
        R.gliding = false;
        R.glide = 0;
        post({ type: 'glideEnd' });
        return;
      }
    }
    R.glideLast = now;
    requestAnimationFrame(R.glideStep);
  };
  window.addEventListener('load', function () { R.relayout(); });
  if (document.fonts && document.fonts.ready) { document.fonts.ready.then(function () { R.relayout(); }); }
})();
"""
}
