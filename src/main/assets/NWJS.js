// NW.js-like require('fs'), require('path') and process for games in the WebView, over the NWJSApi bridge.
(function () {
    if (window.__nwjsShim || typeof NWJSApi === 'undefined') return;
    window.__nwjsShim = true;
    var api = NWJSApi;
    var execDir = api.execDir();

    function normalize(p) {
        var abs = p.charAt(0) === '/', out = [];
        String(p).split('/').forEach(function (s) {
            if (s === '' || s === '.') return;
            if (s === '..' && out.length && out[out.length - 1] !== '..') out.pop();
            else if (s !== '..' || !abs) out.push(s);
        });
        return (abs ? '/' : '') + out.join('/') || (abs ? '/' : '.');
    }
    var path = {
        sep: '/', delimiter: ':', normalize: normalize,
        join: function () { return normalize(Array.prototype.filter.call(arguments, Boolean).join('/')); },
        resolve: function () {
            var p = execDir;
            Array.prototype.forEach.call(arguments, function (a) { if (a) p = a.charAt(0) === '/' ? a : p + '/' + a; });
            return normalize(p);
        },
        isAbsolute: function (p) { return p.charAt(0) === '/'; },
        dirname: function (p) { var i = p.replace(/\/+$/, '').lastIndexOf('/'); return i > 0 ? p.slice(0, i) : (i === 0 ? '/' : '.'); },
        basename: function (p, ext) {
            var b = p.replace(/\/+$/, '').split('/').pop();
            return ext && b.slice(-ext.length) === ext ? b.slice(0, -ext.length) : b;
        },
        extname: function (p) { var b = path.basename(p), i = b.lastIndexOf('.'); return i > 0 ? b.slice(i) : ''; },
        relative: function (from, to) {
            var f = path.resolve(from).split('/'), t = path.resolve(to).split('/'), i = 0;
            while (i < f.length && f[i] === t[i]) i++;
            return f.slice(i).map(function () { return '..'; }).concat(t.slice(i)).join('/');
        }
    };

    function stat(p) {
        if (!api.existsSync(p)) { var e = new Error('ENOENT: no such file or directory, stat \'' + p + '\''); e.code = 'ENOENT'; throw e; }
        var dir = api.isDir(p);
        return { isDirectory: function () { return dir; }, isFile: function () { return !dir; }, mtime: new Date() };
    }
    var fs = {
        existsSync: function (p) { return api.existsSync(p); },
        readFileSync: function (p) { return api.readFileSync(p); },
        writeFileSync: function (p, data) { api.writeFileSync(p, String(data)); },
        appendFileSync: function (p, data) { api.appendFileSync(p, String(data)); },
        mkdirSync: function (p) { api.mkdirSync(p); },
        unlinkSync: function (p) { api.unlinkSync(p); },
        renameSync: function (a, b) { api.renameFileSync(a, b); },
        readdirSync: function (p) { return JSON.parse(api.readdirSync(p)); },
        statSync: stat,
        lstatSync: stat
    };
    // Callback forms of the same calls: the last argument is the callback.
    ['readFile', 'writeFile', 'appendFile', 'mkdir', 'unlink', 'rename', 'readdir', 'stat', 'lstat'].forEach(function (name) {
        fs[name] = function () {
            var args = Array.prototype.slice.call(arguments), cb = typeof args[args.length - 1] === 'function' ? args.pop() : null;
            var result, error = null;
            try { result = fs[name + 'Sync'].apply(fs, args); } catch (e) { error = e; }
            if (cb) setTimeout(function () { cb(error, result); }, 0);
        };
    });
    fs.exists = function (p, cb) { var r = fs.existsSync(p); if (cb) setTimeout(function () { cb(r); }, 0); };

    var win = { menu: null, on: function () {}, showDevTools: function () {}, close: function () { window.close(); },
        enterFullscreen: function () {}, leaveFullscreen: function () {}, toggleFullscreen: function () {}, focus: function () {} };
    var gui = { Window: { get: function () { return win; } }, App: { quit: function () { window.close(); }, argv: [] },
        Menu: function () { this.append = function () {}; this.createMacBuiltin = function () {}; } };
    var modules = { fs: fs, path: path, 'nw.gui': gui };

    window.process = window.process || {
        platform: 'android', env: {}, argv: [], versions: { node: '', nw: '' },
        mainModule: { filename: execDir + '/index.html' },
        cwd: function () { return execDir; }, on: function () {}, exit: function () { window.close(); }
    };
    if (typeof window.nw === 'undefined') window.nw = gui;
    if (typeof window.require !== 'function') {
        window.require = function (name) {
            if (modules[name]) return modules[name];
            var e = new Error('Cannot find module \'' + name + '\''); e.code = 'MODULE_NOT_FOUND'; throw e;
        };
    }
})();
