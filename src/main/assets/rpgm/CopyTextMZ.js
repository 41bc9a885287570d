//=============================================================================
// CopyTextMZ.js
//=============================================================================
/*:
 * @target MZ
 * @plugindesc Copy texts from windows: each shown message is put on the clipboard.
 *
 * @help The text is copied as written, escape codes included; the launcher's
 * translate button strips them.
 */
(() => {
    if (typeof NWJSApi === "undefined") return;

    const _Window_Message_startMessage = Window_Message.prototype.startMessage;
    Window_Message.prototype.startMessage = function() {
        const text = $gameMessage.allText();
        if (text) NWJSApi.setClipboard(text);
        _Window_Message_startMessage.call(this);
    };
})();
