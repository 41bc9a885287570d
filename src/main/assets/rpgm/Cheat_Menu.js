//=============================================================================
// Cheat_Menu.js
//=============================================================================
/*:
 * @plugindesc Cheat Menu: press 1 (the launcher's cheat button) to open a small overlay.
 *
 * @help Cheats: add gold, fully heal the party (HP, MP and states).
 */
(function () {
    var KEY_1 = 49;
    var menu = null;
    var cheats = [
        ['+1000 Gold', function () { $gameParty.gainGold(1000); }],
        ['+10000 Gold', function () { $gameParty.gainGold(10000); }],
        ['Heal party', function () { $gameParty.members().forEach(function (actor) { actor.recoverAll(); }); }],
        ['Close', function () {}]
    ];

    function inGame() {
        return typeof $gameParty !== 'undefined' && $gameParty && $gameParty.members().length > 0;
    }

    function build() {
        var link = document.createElement('link');
        link.rel = 'stylesheet';
        link.href = 'js/plugins/Cheat_Menu.css';
        document.head.appendChild(link);
        menu = document.createElement('div');
        menu.id = 'cheat_menu';
        var title = document.createElement('div');
        title.className = 'cheat_menu_title';
        title.textContent = 'Cheat Menu';
        menu.appendChild(title);
        cheats.forEach(function (cheat) {
            var button = document.createElement('button');
            button.className = 'cheat_menu_button';
            button.textContent = cheat[0];
            // Keep the game's touch handlers (which cancel the click) from seeing these touches.
            ['mousedown', 'touchstart', 'pointerdown', 'mouseup', 'touchend', 'pointerup'].forEach(function (type) {
                button.addEventListener(type, function (event) { event.stopPropagation(); });
            });
            button.addEventListener('click', function () {
                if (inGame()) cheat[1]();
                toggle(false);
            });
            menu.appendChild(button);
        });
        document.body.appendChild(menu);
    }

    function toggle(show) {
        if (!menu) build();
        menu.style.display = show ? 'block' : 'none';
    }

    document.addEventListener('keydown', function (event) {
        if (event.keyCode !== KEY_1) return;
        toggle(!menu || menu.style.display === 'none');
    });
})();
