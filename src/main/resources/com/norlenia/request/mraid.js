/* MRAID bridge of the SDK's OrmmaView: the ad calls window.mraid, which hands each command to the
   view's JavaScript interface OrmmaBridge; the view fires the ready and stateChange events back
   through mraid._fire. */
(function () {
    var bridge = window.OrmmaBridge;
    var listeners = {};
    var resizeProperties = null;

    function call(name, args) {
        if (bridge) {
            bridge[name].apply(bridge, args || []);
        }
    }

    window.mraid = {
        getVersion: function () { return "2.0"; },
        getState: function () { return bridge ? bridge.getState() : "loading"; },
        getPlacementType: function () { return bridge ? bridge.getPlacementType() : "inline"; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (!listener || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        expand: function () { call("expand"); },
        setResizeProperties: function (properties) { resizeProperties = properties; },
        getResizeProperties: function () { return resizeProperties; },
        resize: function () {
            if (resizeProperties) {
                call("resize", [resizeProperties.width | 0, resizeProperties.height | 0]);
            }
        },
        close: function () { call("close"); },
        useCustomClose: function (value) { call("useCustomClose", [!!value]); },
        open: function (url) { call("open", [String(url)]); },
        playVideo: function (url) { call("playVideo", [String(url)]); },
        _fire: function (event) {
            var args = Array.prototype.slice.call(arguments, 1);
            var list = (listeners[event] || []).slice();
            for (var i = 0; i < list.length; i++) {
                try {
                    list[i].apply(window, args);
                } catch (e) {
                }
            }
        },
        _clearListeners: function () { listeners = {}; }
    };
})();
