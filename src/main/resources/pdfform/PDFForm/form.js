// The PDF form page. It shows /document.pdf with pdf.js, lets the fields be filled in, and talks
// to the program through the loopback server that serves it:
//   POST /form/message  {"type": "ready", "pages", "xfa"} | {"type": "modified"} | {"type": "failed", "message"}
//   GET  /form/ask      a call {"id", "what", "args"} (204 when none came, 403/410 when this page is done)
//   POST /form/answer   {"id", "value"} or {"id", "error"}
// Every /form/ request names this page in X-Calibre-Form-Page.
(function () {
  "use strict";

  const pageId = (window.crypto && crypto.randomUUID) ? crypto.randomUUID()
    : String(Date.now()) + "-" + String(Math.random()).slice(2);
  const formHeaders = { "Content-Type": "application/json", "X-Calibre-Form-Page": pageId };

  function post(path, body) {
    return fetch(path, { method: "POST", headers: formHeaders, body: JSON.stringify(body) });
  }

  function tell(message) {
    return post("/form/message", message).catch(function () {});
  }

  function toBase64(bytes) {
    let binary = "";
    for (let i = 0; i < bytes.length; i += 0x8000) {
      binary += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(binary);
  }

  function sleep(ms) {
    return new Promise(function (resolve) { setTimeout(resolve, ms); });
  }

  // Links in the form are shown but lead nowhere; the fields need no more of a link service.
  const linkService = {
    externalLinkTarget: 0,
    externalLinkRel: "noopener noreferrer nofollow",
    externalLinkEnabled: false,
    addLinkAttributes: function (link, url) { link.href = url; link.target = "_blank"; link.rel = this.externalLinkRel; },
    getDestinationHash: function () { return "#"; },
    getAnchorUrl: function () { return "#"; },
    goToDestination: function () {},
    executeNamedAction: function () {},
    navigateTo: function () {},
    cachePageRef: function () {},
    isPageVisible: function () { return true; },
    isPageCached: function () { return true; },
  };

  async function renderPage(pdf, number, container) {
    const page = await pdf.getPage(number);
    const natural = page.getViewport({ scale: 1 });
    const scale = Math.max(0.5, Math.min(2, (window.innerWidth - 32) / natural.width));
    const viewport = page.getViewport({ scale: scale });
    const ratio = window.devicePixelRatio || 1;

    const box = document.createElement("div");
    box.className = "page";
    box.style.width = Math.floor(viewport.width) + "px";
    box.style.height = Math.floor(viewport.height) + "px";
    const canvas = document.createElement("canvas");
    canvas.width = Math.floor(viewport.width * ratio);
    canvas.height = Math.floor(viewport.height * ratio);
    canvas.style.width = box.style.width;
    canvas.style.height = box.style.height;
    const layer = document.createElement("div");
    layer.className = "annotationLayer";
    layer.style.width = box.style.width;
    layer.style.height = box.style.height;
    box.appendChild(canvas);
    box.appendChild(layer);
    container.appendChild(box);

    await page.render({
      canvasContext: canvas.getContext("2d"),
      viewport: viewport,
      transform: ratio !== 1 ? [ratio, 0, 0, ratio, 0, 0] : null,
      annotationMode: pdfjsLib.AnnotationMode.ENABLE_FORMS,
    }).promise;
    const annotations = await page.getAnnotations({ intent: "display" });
    pdfjsLib.AnnotationLayer.render({
      viewport: viewport.clone({ dontFlip: true }),
      div: layer,
      annotations: annotations,
      page: page,
      linkService: linkService,
      annotationStorage: pdf.annotationStorage,
      renderForms: true,
    });
  }

  // Answers the program's calls until the server says this page is done.
  async function answerCalls(pdf) {
    for (;;) {
      let response;
      try {
        response = await fetch("/form/ask", { headers: { "X-Calibre-Form-Page": pageId } });
      } catch (e) {
        await sleep(1000);
        continue;
      }
      if (response.status === 403 || response.status === 410) return;
      if (response.status !== 200) continue;
      const call = await response.json();
      let reply;
      try {
        if (call.what === "save") {
          reply = { id: call.id, value: toBase64(await pdf.saveDocument()) };
          // A later change is reported as "modified" again.
          pdf.annotationStorage.resetModified();
        } else {
          reply = { id: call.id, error: "unknown call: " + call.what };
        }
      } catch (e) {
        reply = { id: call.id, error: String((e && e.message) || e) };
      }
      await post("/form/answer", reply).catch(function () {});
    }
  }

  async function open() {
    pdfjsLib.GlobalWorkerOptions.workerSrc = "/pdfjs/build/pdf.worker.js";
    const pdf = await pdfjsLib.getDocument({ url: "/document.pdf" }).promise;
    pdf.annotationStorage.onSetModified = function () { tell({ type: "modified" }); };
    const container = document.getElementById("pages");
    for (let number = 1; number <= pdf.numPages; number++) {
      await renderPage(pdf, number, container);
    }
    await tell({ type: "ready", pages: pdf.numPages, xfa: pdf.isPureXfa });
    answerCalls(pdf);
  }

  open().catch(function (e) {
    const message = String((e && e.message) || e);
    document.getElementById("status").textContent = message;
    tell({ type: "failed", message: message });
  });
})();
