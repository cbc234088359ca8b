// Stand-in for the app's login/contacts/signalling server, which cannot be reached from here.
// It keeps accounts, contacts, blocklists, presence and avatars in memory and answers what the
// client code in src/main/java/com/cyvetro/wowweewebrtc/rovioserver reads:
//   POST login, register, reset, lookup/email (form-encoded) at http://127.0.0.1:PORT/
//   socket.io 0.9 at http://127.0.0.1:PORT (the "connection.privateApi" handed out at login)
//   GET/PUT/POST avatar bytes at http://127.0.0.1:PORT/avatar/<username>
// Start: node stubs/server/server.js (PORT from the environment, default 8080; SERVER_LOG=1
// prints one line per request and socket event).
'use strict';

var http = require('http');
var crypto = require('crypto');
var socketio = require('socket.io');

var PORT = process.env.PORT === undefined ? 8080 : Number(process.env.PORT);
var HOST = '127.0.0.1';
var base = '';                 // http://127.0.0.1:PORT, set once listening

var users = [];                // {username, email, nickname, password, avatar, contacts, blocked, socket}
var tokens = new Map();        // token -> user

function log() {
    if (process.env.SERVER_LOG) console.log.apply(console, arguments);
}

function findUser(name) {
    return users.find(function (u) { return u.username === name; }) ||
        users.find(function (u) { return u.email === name; });
}

function presence(u) {
    return u.socket ? 'online' : 'offline';
}

function avatarUrl(u) {
    return base + '/avatar/' + encodeURIComponent(u.username);
}

/** One user as the client's lists read it ("presence" for contacts list, "text" elsewhere). */
function entry(u) {
    return {username: u.username, email: u.email, nickname: u.nickname,
        presence: presence(u), text: presence(u), avatarReadUrl: avatarUrl(u)};
}

function contactEntries(u) {
    return Array.from(u.contacts).map(entry);
}

function pushContacts(u) {
    if (u.socket) u.socket.emit('contacts list', contactEntries(u));
}

function tellContacts(u) {
    u.contacts.forEach(function (c) {
        if (c.socket) c.socket.emit('presence', [entry(u)]);
    });
}

// ---- REST ----

function reply(res, status, body) {
    var text = body === undefined ? '' : JSON.stringify(body);
    res.writeHead(status, {'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text)});
    res.end(text);
}

function fail(res, status, code, message) {
    reply(res, status, {code: code, message: message});
}

/** The login/register answer: a fresh token, the socket.io base, ICE servers and the profile. */
function session(u) {
    var token = crypto.randomBytes(16).toString('hex');
    tokens.set(token, u);
    return {token: token, connection: {privateApi: base},
        ice: [{username: u.username, password: crypto.randomBytes(8).toString('hex'),
            uris: ['stun:' + HOST + ':3478']}],
        nickname: u.nickname, presence: presence(u), avatarReadUrl: avatarUrl(u)};
}

var routes = {
    'POST /login': function (f, res) {
        var u = findUser(f.get('username'));
        if (!u) return fail(res, 404, 'AccountDoesNotExists', 'no account ' + f.get('username'));
        if (u.password !== f.get('password')) return fail(res, 401, 'AuthenticationFailed', 'wrong password');
        reply(res, 200, session(u));
    },
    'POST /register': function (f, res) {
        var username = f.get('username') || f.get('email');
        var email = f.get('email') || username;
        if (findUser(username) || findUser(email)) {
            return fail(res, 409, 'AccountAlreadyExists', 'account ' + username + ' exists');
        }
        var u = {username: username, email: email, nickname: f.get('nickname') || '',
            password: f.get('password'), avatar: null, contacts: new Set(), blocked: new Set(), socket: null};
        users.push(u);
        var body = session(u);
        body.avatarWriteUrl = avatarUrl(u);
        reply(res, 200, body);
    },
    'POST /reset': function (f, res) {
        if (!findUser(f.get('username'))) {
            return fail(res, 404, 'AccountDoesNotExists', 'no account ' + f.get('username'));
        }
        reply(res, 200);
    },
    'POST /lookup/email': function (f, res) {
        reply(res, 200, {exists: !!findUser(f.get('instance'))});
    }
};

function avatar(req, res, body, name) {
    var u = findUser(name);
    if (!u) return fail(res, 404, 'AccountDoesNotExists', 'no account ' + name);
    if (req.method === 'GET') {
        if (!u.avatar) return fail(res, 404, 'ErrorFindingUser', 'no avatar');
        res.writeHead(200, {'Content-Type': u.avatar.type, 'Content-Length': u.avatar.data.length});
        return res.end(u.avatar.data);
    }
    if (req.method !== 'PUT' && req.method !== 'POST') return fail(res, 405, 'ErrorUpdateAvatar', 'method');
    u.avatar = {type: req.headers['content-type'] || 'application/octet-stream', data: body};
    reply(res, 200, {avatarReadUrl: avatarUrl(u)});
}

var server = http.createServer(function (req, res) {
    var chunks = [];
    req.on('data', function (c) { chunks.push(c); });
    req.on('end', function () {
        var body = Buffer.concat(chunks);
        var path = req.url.split('?')[0];
        log(req.method, path);
        if (path.indexOf('/avatar/') === 0) {
            return avatar(req, res, body, decodeURIComponent(path.substring(8).replace(/%(?![0-9a-fA-F]{2})/g, '%25')));
        }
        var route = routes[req.method + ' ' + path];
        if (!route) return fail(res, 404, 'NotFound', req.method + ' ' + path);
        route(new URLSearchParams(body.toString('utf8')), res);
    });
});

// ---- socket.io 0.9 ----

var io = socketio.listen(server, {log: false, 'browser client': false});

// Only tokens handed out by login/register pass the handshake (GET or POST /socket.io/1/?token=..).
io.set('authorization', function (data, callback) {
    var u = tokens.get(data.query.token);
    data.user = u;
    callback(null, !!u);
});

io.sockets.on('connection', function (socket) {
    var me = socket.handshake.user;
    var error = function (code) { socket.emit('error', code); };
    var on = function (name, fn) {
        socket.on(name, function () {
            log(me.username, name, JSON.stringify(Array.from(arguments)));
            fn.apply(null, arguments);
        });
    };
    me.socket = socket;
    log(me.username, 'connected');
    pushContacts(me);
    tellContacts(me);

    on('disconnect', function () {
        if (me.socket !== socket) return;
        me.socket = null;
        tellContacts(me);
    });
    on('logout', function () {
        tokens.forEach(function (u, t) { if (u === me) tokens.delete(t); });
    });
    on('contacts list', function () { pushContacts(me); });

    on('users search', function (q) {
        var s = String(q && q.username || '').toLowerCase();
        if (!s) return socket.emit('users search', []);
        socket.emit('users search', users.filter(function (u) {
            return u !== me && [u.username, u.email, u.nickname].some(function (v) {
                return v.toLowerCase().indexOf(s) >= 0;
            });
        }).map(entry));
    });

    // Contacts are mutual: adding or deleting changes both users' lists.
    on('contacts add', function (name) {
        if (typeof name !== 'string') return error('ContactsAddFailedInvalidData');
        var u = findUser(name);
        if (!u) return error('ErrorFindingUser');
        if (u === me) return error('ContactsAddSelf');
        if (u.blocked.has(me)) return error('TargetUserHasBlockedYou');
        me.contacts.add(u);
        u.contacts.add(me);
        socket.emit('contacts add', entry(u));
        pushContacts(me);
        pushContacts(u);
    });
    on('contacts delete', function (name) {
        var u = typeof name === 'string' && findUser(name);
        if (!u || !me.contacts.has(u)) return error('ContactsDeleteFailedInvalidData');
        me.contacts.delete(u);
        u.contacts.delete(me);
        socket.emit('contacts delete', contactEntries(me));
        pushContacts(me);
        pushContacts(u);
    });

    on('blocklist add', function (name) {
        var u = typeof name === 'string' && findUser(name);
        if (!u || u === me) return error('BlocklistAddFailedInvalidData');
        me.blocked.add(u);
        socket.emit('blocklist add', Array.from(me.blocked).map(function (b) { return b.username; }));
    });
    on('blocklist delete', function (name) {
        var u = typeof name === 'string' && findUser(name);
        if (!u || !me.blocked.has(u)) return error('BlocklistDeleteFailedInvalidData');
        me.blocked.delete(u);
        socket.emit('blocklist delete', Array.from(me.blocked).map(function (b) { return b.username; }));
    });

    // Signalling: {to, type, payload, ...} goes to "to" with "from" added.
    on('msg', function (m) {
        if (!m || typeof m !== 'object') return error('ErrorFindingUser');
        var u = findUser(m.to);
        if (u === me) return error('SendMessageToSelf');
        if (!u || !u.socket) return error('ErrorFindingUser');
        if (u.blocked.has(me)) return error('TargetUserHasBlockedYou');
        u.socket.emit('msg', Object.assign({}, m, {from: me.username}));
    });

    on('update nickname', function (d) {
        if (!d || !d.nickname) return error('UpdateProfileNicknameEmpty');
        me.nickname = String(d.nickname);
        me.contacts.forEach(pushContacts);
    });
    on('update username', function (d) {
        if (!d || !d.username) return error('UpdateProfileUsernameEmpty');
        var other = findUser(String(d.username));
        if (other && other !== me) return error('ErrorUpdateUsername');
        me.username = String(d.username);
        me.contacts.forEach(pushContacts);
    });
    on('update password', function (d) {
        if (!d || !d.password) return error('ErrorUpdatePassword');
        me.password = String(d.password);
        socket.emit('update password', {username: me.username});
    });
    on('put avatar url', function () {
        socket.emit('put avatar url', {avatarPutUrl: avatarUrl(me)});
    });
});

// A client that closes its connection while socket.io still writes to it (EPIPE, ECONNRESET)
// must not bring the server down.
server.on('connection', function (s) { s.on('error', function (e) { log('socket error', e.code); }); });

server.listen(PORT, HOST, function () {
    base = 'http://' + HOST + ':' + server.address().port;
    console.log('listening on ' + base + '/');
});
