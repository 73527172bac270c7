// Injected by WebOverlayViewClient on every page start. Reports each mousedown and mouseup to
// the viewer through _adobedps_native.jsEvent(type, x, y, consumed), so the viewer can decide
// whether a tap belongs to the page or to the folio around it. The listeners sit on window in
// the bubbling phase, so the page's own handlers have run first. An event counts as consumed
// when a handler called preventDefault() or when it landed on something the page reacts to
// (a link, a form control, or an element with an onclick handler).
(function () {
    if (window._adobedps_eventBridgeInstalled || !window._adobedps_native) {
        return;
    }
    window._adobedps_eventBridgeInstalled = true;

    var interactive = /^(A|BUTTON|INPUT|SELECT|TEXTAREA|LABEL|VIDEO|AUDIO)$/;

    function isConsumed(e) {
        if (e.defaultPrevented) {
            return true;
        }
        for (var node = e.target; node && node.nodeType === 1; node = node.parentNode) {
            if (interactive.test(node.nodeName) || typeof node.onclick === 'function' || node.hasAttribute('onclick')) {
                return true;
            }
        }
        return false;
    }

    function report(e) {
        window._adobedps_native.jsEvent(e.type, Math.round(e.clientX), Math.round(e.clientY), isConsumed(e));
    }

    window.addEventListener('mousedown', report, false);
    window.addEventListener('mouseup', report, false);
})();
