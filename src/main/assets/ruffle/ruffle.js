/*
 * Stand-in for Ruffle's ruffle.js (the Flash Player emulator, a JavaScript + WebAssembly renderer,
 * which is not rebuilt here). It finds each <embed> on the page and shows a placeholder box naming
 * the .swf it points to, in the place and size the movie would take.
 */
(function () {
    function placeholder(embed) {
        var src = embed.getAttribute('src') || '';
        var box = document.createElement('div');
        box.className = 'ruffle-placeholder';
        box.style.cssText = 'box-sizing:border-box;display:flex;align-items:center;justify-content:center;' +
            'background:#263238;color:#eceff1;border:2px dashed #90a4ae;font:16px sans-serif;text-align:center;padding:16px;';
        box.style.width = /^\d+$/.test(embed.getAttribute('width') || '') ? embed.getAttribute('width') + 'px' : (embed.getAttribute('width') || '100%');
        box.style.height = /^\d+$/.test(embed.getAttribute('height') || '') ? embed.getAttribute('height') + 'px' : (embed.getAttribute('height') || '100%');
        box.textContent = 'Flash movie: ' + decodeURIComponent(src.split('/').pop() || src);
        embed.parentNode.replaceChild(box, embed);
    }
    function run() {
        document.documentElement.style.height = document.body.style.height = '100%';
        document.body.style.margin = '0';
        Array.prototype.slice.call(document.querySelectorAll('embed')).forEach(placeholder);
    }
    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', run);
    else run();
})();
