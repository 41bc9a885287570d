//=============================================================================
// JoiMV.js
//=============================================================================
/*:
 * @plugindesc Replace StorageManager functions: saves go through NWJSApi to the game's save folder.
 *
 * @help Saves keep RPG Maker MV's file names and format (LZString Base64), so
 * save/fileN.rpgsave, global.rpgsave and config.rpgsave stay readable on PC.
 */
(function () {
    if (typeof NWJSApi === 'undefined') return;

    function fileName(savefileId) {
        if (savefileId < 0) return 'config.rpgsave';
        if (savefileId === 0) return 'global.rpgsave';
        return 'file' + savefileId + '.rpgsave';
    }

    StorageManager.save = function (savefileId, json) {
        NWJSApi.saveFile(fileName(savefileId), LZString.compressToBase64(json));
    };

    StorageManager.load = function (savefileId) {
        var data = NWJSApi.getFile(fileName(savefileId));
        return data ? LZString.decompressFromBase64(data) : null;
    };

    StorageManager.exists = function (savefileId) {
        return NWJSApi.isFileExists(fileName(savefileId));
    };

    StorageManager.remove = function (savefileId) {
        NWJSApi.removeFile(fileName(savefileId));
    };

    StorageManager.backup = function (savefileId) {
        if (this.exists(savefileId)) {
            NWJSApi.saveFile(fileName(savefileId) + '.bak', NWJSApi.getFile(fileName(savefileId)));
        }
    };

    StorageManager.backupExists = function (savefileId) {
        return NWJSApi.isFileExists(fileName(savefileId) + '.bak');
    };

    StorageManager.cleanBackup = function (savefileId) {
        NWJSApi.removeFile(fileName(savefileId) + '.bak');
    };

    StorageManager.restoreBackup = function (savefileId) {
        if (this.backupExists(savefileId)) {
            NWJSApi.saveFile(fileName(savefileId), NWJSApi.getFile(fileName(savefileId) + '.bak'));
            this.cleanBackup(savefileId);
        }
    };
})();
