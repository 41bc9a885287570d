// Player bridge for TyranoScript games: audio pause/resume for the app, and save storage,
// links and "return to title" through the app's appJsInterface.
var _tyrano_player = (function () {
    var paused = [];
    function media() {
        return Array.prototype.slice.call(document.querySelectorAll('audio, video'));
    }
    function hasApp() {
        return typeof appJsInterface !== 'undefined';
    }
    return {
        pauseAllAudio: function () {
            paused = media().filter(function (m) { return !m.paused; });
            paused.forEach(function (m) { m.pause(); });
            if (window.Howler && Howler.ctx) Howler.ctx.suspend();
        },
        resumeAllAudio: function () {
            paused.forEach(function (m) { m.play(); });
            paused = [];
            if (window.Howler && Howler.ctx) Howler.ctx.resume();
        },
        setStorage: function (key, value) {
            if (hasApp()) appJsInterface.setStorage(key, value);
            else localStorage.setItem(key, value);
        },
        // null when nothing is stored, as localStorage.getItem does.
        getStorage: function (key) {
            var value = hasApp() ? appJsInterface.getStorage(key) : localStorage.getItem(key);
            return value === '' ? null : value;
        },
        openUrl: function (url) {
            if (hasApp()) appJsInterface.openUrl(url);
            else window.open(url, '_blank');
        },
        returnToTitle: function () {
            if (hasApp()) appJsInterface.returnToTitle();
        }
    };
})();

(function () {
    // TyranoScript's own storage helpers are replaced by the player's; the game's JSON goes in as text.
    function hook() {
        var $ = window.jQuery;
        if (!$) return;
        $.setStorage = function (key, val) { _tyrano_player.setStorage(key, JSON.stringify(val)); };
        $.getStorage = function (key) { return _tyrano_player.getStorage(key); };
    }
    hook();
    document.addEventListener('DOMContentLoaded', hook);
    window.close = function () { _tyrano_player.returnToTitle(); };
})();
