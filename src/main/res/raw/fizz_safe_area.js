// Page side of the phone safe area. MainActivity evaluates this script, then calls
// window.__fizzSafeArea.update(state) with the insets in device px relative to the WebView, or
// update({enabled:false}) when it leaves the phone path. The insets land in CSS px as custom
// properties on the document root (--fizz-safe-area-top, -right, -bottom, -left, -hard-left,
// -hard-right). Evaluating the script again only redefines update().
(function () {
    var properties = {
        top: 'top',
        right: 'right',
        bottom: 'bottom',
        left: 'left',
        hardLeft: 'hard-left',
        hardRight: 'hard-right'
    };
    window.__fizzSafeArea = {
        update: function (state) {
            var style = document.documentElement.style;
            // Device px to CSS px; before the WebView is laid out its width is 0.
            var scale = state.viewWidthPx > 0 ? window.innerWidth / state.viewWidthPx : 1 / (window.devicePixelRatio || 1);
            for (var field in properties) {
                var name = '--fizz-safe-area-' + properties[field];
                if (state.enabled) {
                    style.setProperty(name, (state[field] || 0) * scale + 'px');
                } else {
                    style.removeProperty(name);
                }
            }
        }
    };
})();
