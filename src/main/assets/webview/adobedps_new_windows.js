// Injected by WebOverlayViewClient on every page start. A web overlay has no second window, so
// window.open hands the absolute URL to the viewer through _adobedps_native.openInNewWindow,
// which opens it in the folio or in an outside app. Returns null, as window.open does when no
// window was opened here.
(function () {
    if (window._adobedps_newWindowsInstalled || !window._adobedps_native) {
        return;
    }
    window._adobedps_newWindowsInstalled = true;

    window.open = function (url) {
        if (url) {
            var anchor = document.createElement('a');
            anchor.href = String(url);
            window._adobedps_native.openInNewWindow(anchor.href);
        }
        return null;
    };
})();
