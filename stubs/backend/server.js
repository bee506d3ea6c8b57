/*
 * Stand-in for the app's server, which can't be had: a small working replacement that keeps in
 * memory what the app sends and answers from it (users, contacts and requests, groups,
 * conversations, messages, files, notifications, calls, favourites, mutes).
 *
 * Start:  PORT=18080 node stubs/backend/server.js [initial-records.json]
 *         (or PORT=18080 npm start --prefix stubs/backend -- [initial-records.json])
 * It listens on 127.0.0.1 only and prints "backend listening on 127.0.0.1:<port>" when ready
 * (PORT=0 picks a free port; the line names the one taken). BACKEND_LOG=1 logs each request.
 *
 * HTTP:   REST under /api/v2.1.0/ (the app's Utils.hostVersion), answers {error, message, object};
 *         images at /api/v2.1.0/file/preview/{id}, /api/v2.1.0/Group/image/{id},
 *         /api/v2.1.0/images/empty-user.jpg (a tiny PNG made at start).
 * Socket.IO 2.x (Engine.IO v3, what io.socket:socket.io-client 1.0.x speaks), engine path
 *         /socket.io, namespaces /calls, /notification, /chat and /socket.io/call/<callId>.
 *
 * Identity: the app's Firebase Auth stand-in hands out ID tokens of the form
 *         stub-token:<base64url of JSON {"uid", "email", "name", "email_verified"}>
 *         (no signature). REST requests carry it as "Authorization: Bearer <token>", file
 *         downloads as ?access_token=<token>. firebaseAdmin/verifyUserRegister and verifyUserLogin
 *         create or find the user it names (by uid, else by email); every other request (but
 *         emails/email-contact-parallax) needs a token naming a known user, or it gets HTTP 401. Image GETs need no token.
 * Calls:  Call/join answers an unsigned access token shaped as Twilio's (a JWT whose payload is
 *         {grants: {identity, video: {room}}}; identity = user _id, room = call _id).
 * Subscriptions: nothing here creates one. Only the initial-records file can give a user one.
 *
 * Initial records (optional first argument, JSON; every part optional; a user is referred to by
 * its _id or its email):
 *   { "users": [{"_id"?, "uid"?, "email", "fullName"?, "photoURL"?, "company"?}],
 *     "contacts": [["<user A>", "<user B>"]],               // joined contacts, both ways
 *     "groups": [{"_id"?, "name", "users": ["<user>", ...]}], // all members joined
 *     "subscriptions": [{"users": ["<user>"], ...Subscription fields}], // defaults: 30 days from
 *                                                                      // now, a one-option plan
 *     "stunServers": [{"urls": [...], ...}] }
 */
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const express = require('express');
const multer = require('multer');
const socketio = require('socket.io');

const PORT = process.env.PORT === undefined ? 8080 : Number(process.env.PORT);
const API = '/api/v2.1.0';

// ---------------------------------------------------------------- store
const db = { users: [], groups: [], conversations: [], messages: [], files: [], notifications: [],
  calls: [], subscriptions: [], stunServers: [], outbox: [] };
let baseUrl = '';  // http://127.0.0.1:<port>/api/v2.1.0/ once listening

const now = () => new Date().toISOString();
const newId = () => Math.floor(Date.now() / 1000).toString(16).padStart(8, '0') + crypto.randomBytes(8).toString('hex');
const byId = (list, id) => db[list].find(r => r._id === String(id));
const idOf = (x) => (x && typeof x === 'object') ? x._id : x;
const emptyUserUrl = () => baseUrl + 'images/empty-user.jpg';

function decodeToken(token) {
  const m = /^stub-token:([A-Za-z0-9_-]+=*)$/.exec(String(token || '').trim());
  if (!m) return null;
  try {
    const claims = JSON.parse(Buffer.from(m[1], 'base64url').toString('utf8'));
    return claims && claims.uid ? claims : null;
  } catch (e) { return null; }
}

function findUserByClaims(c) {
  return db.users.find(u => u.uidFirebase === c.uid) ||
    db.users.find(u => !u.uidFirebase && c.email && u.email === c.email) || null;
}

function createUser(fields) {
  const u = { _id: fields._id || newId(), role: 'CLIENT', isDefeated: false,
    deleted: false, active: true, uidFirebase: fields.uid || fields.uidFirebase || null,
    fullName: fields.fullName || (fields.email || 'user').split('@')[0], email: fields.email || null,
    photoURL: fields.photoURL || emptyUserUrl(), _v: 0, deviceID: null, lastSeen: 0,
    planDuration: null, company: fields.company || '', visibility: 'PUBLIC',
    preferredLanguage: fields.preferredLanguage || 'en', isEmailVerified: !!fields.isEmailVerified,
    contacts: [], pushToken: null };
  db.users.push(u);
  return u;
}

function activeSubscription(userId) {
  const t = Date.now();
  return db.subscriptions.find(s => s.users.includes(userId) &&
    Date.parse(s.start) <= t && t < Date.parse(s.end)) || null;
}

function newContact(userId, senderId, joined) {
  return { _id: newId(), user: userId, sender: senderId, invited: now(), joined: joined || null,
    invitedBy: senderId, favorite: false, mute: { mute: false, time: 'NONE', date: now() }, deleted: false };
}
const contactOf = (owner, otherId) => owner.contacts.find(c => c.user === otherId);
const removeContact = (owner, otherId) => { owner.contacts = owner.contacts.filter(c => c.user !== otherId); };

function newMember(userId, invitedBy, joined) {
  return { user: userId, invited: now(), joined: joined || null, invitedBy,
    favorite: false, mute: { mute: false, time: 'NONE', date: now() } };
}

function createGroup(fields) {
  const g = { _id: fields._id || newId(), name: fields.name === undefined ? null : fields.name,
    users: fields.users, files: [], createdForEvent: null, createdForCall: fields.createdForCall || null,
    edited: fields.edited || now(), image: fields.image || null, hasCustomImage: !!fields.image,
    deleted: false, active: true, private: !!fields.private };
  db.groups.push(g);
  return g;
}
const memberOf = (g, userId) => g.users.find(m => m.user === userId);

/** The 2-member chat/call group of two users (created on first use, never listed as a group). */
function pairGroup(a, b) {
  return db.groups.find(g => g.private && !g.deleted && g.users.length === 2 && memberOf(g, a) && memberOf(g, b)) ||
    createGroup({ name: null, private: true, users: [newMember(a, a, now()), newMember(b, a, now())] });
}

function conversationOf(g) {  // one conversation per group, created on first use
  let c = db.conversations.find(x => x.group === g._id);
  if (!c) db.conversations.push(c = { _id: newId(), name: g.name, group: g._id, created: now() });
  return c;
}

function createNotification(senderId, addressee, type, extra = {}) {
  const n = Object.assign({ _id: newId(), sender: senderId, addressee, type, seen: false, status: null,
    date: now(), extra: null, message: null }, extra);
  db.notifications.push(n);
  notifyNs.emit('notification-object-' + addressee, notificationView(n));
  return n;
}

// ---------------------------------------------------------------- views (what the app reads)
function userView(u) {
  if (!u) return null;
  const { contacts, pushToken, lastSeen, ...rest } = u;  // status: a request in the last minute =
  const idle = Date.now() - lastSeen;                    // online, in the last 10 minutes = away
  return Object.assign(rest, { hasSubscription: !!activeSubscription(u._id),
    status: idle < 60000 ? 'online' : idle < 600000 ? 'away' : 'offline' });
}
const contactsView = (u) => Object.assign(userView(u), {
  contacts: u.contacts.map(c => Object.assign({}, c, { user: userView(byId('users', c.user)) })) });
const userAddView = (u) => Object.assign(userView(u), { contacts: u.contacts.map(c => Object.assign({}, c)) });
function fileView(f) {
  if (!f) return null;
  const { data, mimetype, ...rest } = f;
  return rest;
}
const groupView = (g) => g && Object.assign({}, g, {
  users: g.users.map(m => Object.assign({}, m, { user: userView(byId('users', m.user)) })),
  image: g.image ? fileView(byId('files', g.image)) : null });
const messageView = (m) => Object.assign({}, m, { author: userView(byId('users', m.author)) });
const notificationView = (n) => Object.assign({}, n, { sender: userView(byId('users', n.sender)) });
function conversationView(c, viewerId) {
  const g = byId('groups', c.group);
  const msgs = db.messages.filter(m => m.conversation === c._id);
  const others = g ? g.users.filter(m => m.user !== viewerId).map(m => (byId('users', m.user) || {}).fullName) : [];
  return { _id: c._id, name: (g && g.name) || others.join(', '), group: groupView(g),
    unreadMessages: String(msgs.filter(m => !m.seenBy.includes(viewerId)).length),
    lastMessage: msgs.length ? messageView(msgs[msgs.length - 1]) : null };
}
const callView = (c, viewerId) => Object.assign({}, c, { group: groupView(byId('groups', c.group)),
  members: c.members.map(id => userView(byId('users', id))),
  chat: c.chat && byId('conversations', c.chat) ? conversationView(byId('conversations', c.chat), viewerId) : null });

// ---------------------------------------------------------------- tiny PNG avatar made at start
function crc32(buf) {
  let c, crc = 0xffffffff;
  for (let n = 0; n < buf.length; n++) {
    c = (crc ^ buf[n]) & 0xff;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    crc = (crc >>> 8) ^ c;
  }
  return (crc ^ 0xffffffff) >>> 0;
}
function makePng(size) {  // grey head and shoulders on a light background, 8-bit greyscale
  const raw = Buffer.alloc((size + 1) * size);
  for (let y = 0; y < size; y++) {
    raw[y * (size + 1)] = 0;
    for (let x = 0; x < size; x++) {
      const dx = x - size / 2, head = Math.hypot(dx, y - size * 0.38) < size * 0.2;
      const body = Math.hypot(dx, y - size * 1.05) < size * 0.42;
      raw[y * (size + 1) + 1 + x] = head || body ? 0x9a : 0xe4;
    }
  }
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
    return Buffer.concat([len, td, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 0;
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const EMPTY_USER_PNG = makePng(48);

function fileTypeOf(name, mimetype) {
  const ext = String(name).toLowerCase().split('.').pop();
  if (/^image\//.test(mimetype) || ['jpg', 'jpeg', 'png', 'gif', 'webp', 'bmp'].includes(ext)) return 'IMAGE';
  if (/^video\//.test(mimetype) || ['mp4', 'mov', '3gp', 'webm', 'mkv', 'avi'].includes(ext)) return 'VIDEO';
  if (['glb', 'gltf', 'obj', 'fbx', 'stl', 'usdz'].includes(ext)) return 'MODEL';
  return 'DOCUMENT';
}
function mimeOf(name, mimetype, data) {
  if (mimetype && mimetype !== 'application/octet-stream' && !/^multipart\//.test(mimetype)) return mimetype;
  if (data && data[0] === 0xff && data[1] === 0xd8) return 'image/jpeg';
  if (data && data[0] === 0x89 && data[1] === 0x50) return 'image/png';
  const ext = String(name).toLowerCase().split('.').pop();
  return { jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', pdf: 'application/pdf',
    mp4: 'video/mp4', txt: 'text/plain' }[ext] || 'application/octet-stream';
}
function createFile(owner, name, mimetype, data) {
  const f = { _id: newId(), folder: owner, name, size: data.length, user: owner,
    fileType: fileTypeOf(name, mimetype), bundle: null, preview: null, isPreview: false, isAvatar: false,
    created: now(), cloudVision: [], fullTextAnnotation: null, favorite: false, groups: [],
    deleted: false, active: true, mimetype: mimeOf(name, mimetype, data), data };
  db.files.push(f);
  return f;
}

// ---------------------------------------------------------------- HTTP
const app = express();
const server = http.createServer(app);
const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 60 * 1024 * 1024 } });
const r = express.Router();

app.use((req, res, next) => {  // "…/v2.1.0//images/…" (the app builds it with a double slash)
  const q = req.url.indexOf('?');
  req.url = (q < 0 ? req.url : req.url.slice(0, q)).replace(/\/{2,}/g, '/') + (q < 0 ? '' : req.url.slice(q));
  if (process.env.BACKEND_LOG) console.log(req.method, req.url);
  next();
});
app.use(express.json({ limit: '80mb' }));
app.use(express.urlencoded({ extended: true, limit: '80mb' }));
app.use(API, r);

const ok = (res, object, message) => res.json({ error: false, message: message || null, object: object === undefined ? null : object });
const fail = (res, status, message) => res.status(status).json({ error: true, message, object: null });

// Images and downloads (no Authorization header on image loads)
r.get('/images/empty-user.jpg', (req, res) => res.type('image/png').send(EMPTY_USER_PNG));
r.get('/file/preview/:id', (req, res) => {
  const f = byId('files', req.params.id);
  if (!f || f.deleted) return fail(res, 404, 'file.messages.not-found');
  if (!/^image\//.test(f.mimetype)) return res.type('image/png').send(EMPTY_USER_PNG);
  res.type(f.mimetype).send(f.data);
});
r.get('/Group/image/:id', (req, res) => {
  const g = byId('groups', req.params.id), f = g && g.image && byId('files', g.image);
  if (f && !f.deleted) return res.type(f.mimetype).send(f.data);
  res.type('image/png').send(EMPTY_USER_PNG);
});
r.get('/file/download/:id', (req, res) => {
  const c = decodeToken(req.query.access_token), me = c && findUserByClaims(c);
  if (!me) return fail(res, 401, 'auth.messages.invalid-token');
  const f = byId('files', req.params.id);
  if (!f || f.deleted) return fail(res, 404, 'file.messages.not-found');
  res.set('Content-Disposition', 'attachment; filename="' + f.name.replace(/"/g, '') + '"');
  res.type(f.mimetype).send(f.data);
});

// Sign-in: the token names the user; these two create or find it.
function signIn(req) {
  const token = (req.body && req.body.token) || bearer(req);
  const c = decodeToken(token);
  if (!c) return null;
  const body = (req.body && req.body.user) || {};
  let u = findUserByClaims(c);
  if (!u) u = createUser({ uid: c.uid, email: c.email || body.email, fullName: body.fullName || c.name });
  u.uidFirebase = c.uid;
  u.isEmailVerified = !!c.email_verified;
  if (req.query.lang) u.preferredLanguage = req.query.lang;
  return { token, u };
}
r.post('/firebaseAdmin/verifyUserRegister', (req, res) => {
  const s = signIn(req);
  if (!s) return fail(res, 401, 'auth.messages.invalid-token');
  ok(res, { token: s.token, user: { isContact: false, keysRole: 'CLIENT', contacts: s.u.contacts.map(c => c.user),
    versionsSeen: [], email: s.u.email, fullName: s.u.fullName, _id: s.u._id } });
});
r.post('/firebaseAdmin/verifyUserLogin', (req, res) => {
  const s = signIn(req);
  if (!s) return fail(res, 401, 'auth.messages.invalid-token');
  ok(res, { token: s.token, user: userView(s.u) });
});

// Every other route: the bearer token must name a known user.
function bearer(req) { return String(req.get('Authorization') || '').replace(/^Bearer\s*/i, ''); }
r.use((req, res, next) => {
  const c = decodeToken(bearer(req));
  req.me = c && findUserByClaims(c);
  if (!req.me && (req.path.startsWith('/account/token/') || req.path === '/emails/email-contact-parallax')) return next();  // the contact form is what a rejected (401) account is offered
  if (!req.me) return fail(res, 401, 'auth.messages.invalid-token');
  req.me.lastSeen = Date.now();
  next();
});

// ---- account, status, push
r.post('/account/token/:token', (req, res) => {
  const c = decodeToken(req.params.token), u = c && findUserByClaims(c);
  if (!u) return fail(res, 401, 'auth.messages.invalid-token');
  u.deviceID = req.body.deviceId || u.deviceID;
  ok(res, userView(u));
});
r.get('/account', (req, res) => ok(res, { user: userView(req.me), subscription: activeSubscription(req.me._id) }));
r.put('/User/:id', (req, res) => {
  if (req.params.id !== req.me._id) return fail(res, 403, 'user.messages.forbidden');
  for (const k of ['fullName', 'company', 'photoURL', 'visibility']) if (req.body[k] !== undefined) req.me[k] = req.body[k];
  notifyNs.emit('update-user', req.me._id);
  ok(res, userView(req.me));
});
r.get('/Subscription/user/:id', (req, res) => ok(res, activeSubscription(req.params.id)));
r.get('/users/userStatus/:id', (req, res) => {
  const u = byId('users', req.params.id);
  u ? ok(res, userView(u).status) : fail(res, 404, 'user.messages.not-found');
});
r.get('/users/redisDeleteStatus/:id', (req, res) => {  // logout, step 1
  const u = byId('users', req.params.id);
  if (u) u.lastSeen = 0;
  ok(res, null);
});
r.post('/firebaseAdmin/tokenFirebaseMessage/:id', (req, res) => {
  req.me.pushToken = req.body.token || null;
  if (req.body.lang) req.me.preferredLanguage = req.body.lang;
  ok(res, req.me.pushToken);
});
r.get('/firebaseAdmin/removeTokenFirebaseMessage/:id', (req, res) => {  // logout, step 2
  req.me.pushToken = null;
  req.me.lastSeen = 0;
  ok(res, null);
});

// ---- e-mails: nothing can be sent from here; they are kept in an outbox
function mail(kind) {
  return (req, res) => {
    const emails = Array.isArray(req.body.emails) ? req.body.emails : [req.body.email].filter(Boolean);
    db.outbox.push({ _id: newId(), kind, from: req.me ? req.me._id : null, emails, body: req.body, date: now() });
    ok(res, emails);
  };
}
r.post('/emails/email-contact-parallax', mail('contact-form'));
r.post('/emails/invitation/contact', mail('invitation-contact'));
r.post('/emails/invitation/group', mail('invitation-group'));

// ---- users and contacts
function listOf(list, query, view) {  // GET <Model>?field=value…&sort=-field&pageSize=&page=
  const reserved = ['populate', 'sort', 'page', 'pageSize', 'limit'];
  let rows = db[list].filter(rec => !rec.deleted && Object.keys(query).every(k =>
    reserved.includes(k) || String(rec[k]) === String(query[k])));
  if (query.sort) {
    const desc = query.sort.startsWith('-'), key = query.sort.replace(/^-/, '');
    rows = rows.slice().sort((a, b) => (a[key] < b[key] ? -1 : a[key] > b[key] ? 1 : 0) * (desc ? -1 : 1));
  }
  if (query.pageSize) {
    const size = Number(query.pageSize), page = Number(query.page || 1);
    rows = rows.slice((page - 1) * size, page * size);
  }
  return rows.map(view);
}
r.get('/User', (req, res) => ok(res, listOf('users', req.query, contactsView)));
r.get('/users/search', (req, res) => {
  const q = String(req.query.search || '').toLowerCase();
  ok(res, db.users.filter(u => !u.deleted && u._id !== req.me._id && q &&
    ((u.fullName || '').toLowerCase().includes(q) || (u.email || '').toLowerCase().includes(q))).map(userAddView));
});
r.post('/users/:id/addContact', (req, res) => {
  const c = req.body.contact || {}, other = byId('users', idOf(c.user));
  if (!other) return fail(res, 404, 'user.messages.not-found');
  if (other._id === req.me._id || contactOf(req.me, other._id)) return res.json({ error: true, message: 'contact.messages.exists', object: null });
  req.me.contacts.push(newContact(other._id, req.me._id));
  other.contacts.push(newContact(req.me._id, req.me._id));
  ok(res, userView(req.me));
});
r.post('/users/:user/responseAddContact', (req, res) => {
  const n = req.body.notification || {}, sender = byId('users', idOf(n.sender));
  const mine = sender && contactOf(req.me, sender._id), theirs = sender && contactOf(sender, req.me._id);
  if (!mine || !theirs) return fail(res, 404, 'contact.messages.no-request');
  const answer = req.body.answer === 'ACCEPTED' ? 'ACCEPTED' : 'REJECTED';
  if (answer === 'ACCEPTED') mine.joined = theirs.joined = now();
  else { removeContact(req.me, sender._id); removeContact(sender, req.me._id); }
  const original = byId('notifications', n._id);
  if (original) Object.assign(original, { seen: true, status: answer });
  createNotification(req.me._id, sender._id, 'RESPONSE_ADD_CONTACT', { status: answer });
  ok(res, userView(req.me));
});
r.post('/users/:id/deleteContact', (req, res) => {
  const other = byId('users', idOf((req.body.contact || {}).user));
  if (!other || !contactOf(req.me, other._id)) return fail(res, 404, 'contact.messages.not-found');
  removeContact(req.me, other._id);
  removeContact(other, req.me._id);
  notifyNs.emit('notification-object-' + other._id, { type: 'RESPONSE_DELETE_CONTACT', sender: userView(req.me), addressee: other._id, date: now() });
  ok(res, userView(req.me));
});
function myContact(req, res, change) {
  const c = contactOf(req.me, idOf((req.body.contact || {}).user) || idOf(req.body.contact));
  if (!c) return fail(res, 404, 'contact.messages.not-found');
  change(c);
  ok(res, userView(req.me));
}
r.post('/users/doFavorite', (req, res) => myContact(req, res, c => { c.favorite = true; }));
r.post('/users/deleteFavorite', (req, res) => myContact(req, res, c => { c.favorite = false; }));
r.post('/users/doMute', (req, res) => myContact(req, res, c => { c.mute = { mute: true, time: req.body.time || 'UNDEFINED', date: now() }; }));
r.post('/users/deleteMute', (req, res) => myContact(req, res, c => { c.mute = { mute: false, time: 'NONE', date: now() }; }));

// ---- notifications
r.post('/notifications/create', (req, res) => {
  const n = req.body.notification || {};
  if (!byId('users', idOf(n.addressee)) || !n.type) return fail(res, 404, 'user.messages.not-found');
  ok(res, notificationView(createNotification(req.me._id, idOf(n.addressee), n.type,
    { extra: n.extra || null, message: n.message || null })));
});
r.get('/notifications/findBySeen/:seen/AndAddresse/:addressee', (req, res) => ok(res, db.notifications
  .filter(n => String(n.seen) === req.params.seen && n.addressee === req.params.addressee)
  .sort((a, b) => (a.date < b.date ? 1 : -1)).map(notificationView)));
r.post('/notifications/changeStatusSingle/:id', (req, res) => {
  const n = byId('notifications', req.params.id);
  if (!n) return fail(res, 404, 'notification.messages.not-found');
  n.seen = true;
  ok(res, notificationView(n));
});

// ---- groups
function myGroup(req, res, id) {
  const g = byId('groups', id);
  if (!g || g.deleted) { fail(res, 404, 'group.messages.not-found'); return null; }
  if (!memberOf(g, req.me._id)) { fail(res, 403, 'group.messages.forbidden'); return null; }
  return g;
}
function invite(g, userId, inviter) {
  if (memberOf(g, userId) || !byId('users', userId)) return;
  g.users.push(newMember(userId, inviter));
  createNotification(inviter, userId, 'GROUP_INVITE', { extra: g.name, group: g._id });
}
r.get('/Group', (req, res) => ok(res, listOf('groups', req.query, groupView)));
r.get('/Group/userGroups', (req, res) => ok(res, db.groups.filter(g => !g.deleted && !g.private && memberOf(g, req.me._id)).map(groupView)));
r.get('/Group/allInCommon/:id', (req, res) => ok(res, db.groups.filter(g => !g.deleted && !g.private &&
  memberOf(g, req.me._id) && memberOf(g, req.params.id)).map(groupView)));
r.post('/Group/save', (req, res) => {
  const b = req.body, imageId = idOf(b.image) || null;
  if (b._id) {
    const g = myGroup(req, res, b._id);
    if (!g) return;
    if (b.name !== undefined) g.name = b.name;
    if (b.description !== undefined) g.description = b.description;
    if (imageId) { g.image = imageId; g.hasCustomImage = true; }
    g.edited = now();
    return ok(res, groupView(g));
  }
  const g = createGroup({ name: b.name, image: imageId, users: [newMember(req.me._id, req.me._id, now())] });
  for (const m of b.users || []) invite(g, idOf(m.user), req.me._id);
  ok(res, groupView(g));
});
r.post('/Group/addUsers/:id', (req, res) => {
  const g = myGroup(req, res, req.params.id);
  if (!g) return;
  for (const u of req.body || []) invite(g, idOf(u), req.me._id);
  ok(res, groupView(g));
});
r.post('/group/removeUsers/:id', (req, res) => {
  const g = myGroup(req, res, req.params.id);
  if (!g) return;
  const gone = (req.body || []).map(idOf);
  g.users = g.users.filter(m => !gone.includes(m.user));
  if (!g.users.length) g.deleted = true;
  ok(res, groupView(g));
});
function myMembership(change) {
  return (req, res) => {
    const g = myGroup(req, res, req.params.groupId);
    if (!g) return;
    change(memberOf(g, req.me._id), req);
    ok(res, groupView(g));
  };
}
r.post('/Group/doMute/:groupId', myMembership((m, req) => { m.mute = { mute: true, time: req.body.time || 'UNDEFINED', date: now() }; }));
r.post('/Group/deleteMute/:groupId', myMembership(m => { m.mute = { mute: false, time: 'NONE', date: now() }; }));
r.post('/Group/doFavorite/:groupId', myMembership(m => { m.favorite = true; }));
r.post('/Group/deleteFavorite/:groupId', myMembership(m => { m.favorite = false; }));
r.post('/group/setImage/:group/:image', (req, res) => {
  const g = myGroup(req, res, req.params.group), f = byId('files', req.params.image);
  if (!g) return;
  if (!f) return fail(res, 404, 'file.messages.not-found');
  g.image = f._id;
  g.hasCustomImage = true;
  if (req.query.removeFileFromUser === 'true') f.isAvatar = true;  // no longer in the owner's library
  ok(res, groupView(g));
});
r.post('/group/invitation/:notificationId/:response', (req, res) => {
  const n = byId('notifications', req.params.notificationId), g = n && byId('groups', n.group);
  if (!n || !g || n.addressee !== req.me._id) return fail(res, 404, 'notification.messages.not-found');
  const answer = (req.body.answer || req.params.response) === 'ACCEPTED' ? 'ACCEPTED' : 'REJECTED';
  if (answer === 'ACCEPTED' && memberOf(g, req.me._id)) memberOf(g, req.me._id).joined = now();
  if (answer === 'REJECTED') g.users = g.users.filter(m => m.user !== req.me._id);
  Object.assign(n, { seen: true, status: answer });
  createNotification(req.me._id, n.sender, 'RESPONSE_GROUP_INVITE', { extra: g.name, status: answer, group: g._id });
  ok(res, groupView(g));
});

// ---- conversations and messages
const myConversations = (userId) => db.conversations.filter(c => {
  const g = byId('groups', c.group);
  return g && !g.deleted && memberOf(g, userId);
});
r.post('/conversations/createGroupAndConversation/:id', (req, res) => {
  let g = byId('groups', req.params.id);
  if (g && (g.deleted || !memberOf(g, req.me._id))) return fail(res, 403, 'group.messages.forbidden');
  if (!g) {
    if (!byId('users', req.params.id) || req.params.id === req.me._id) return fail(res, 404, 'user.messages.not-found');
    g = pairGroup(req.me._id, req.params.id);
  }
  ok(res, conversationView(conversationOf(g), req.me._id));
});
r.get('/conversations/getMyConversations', (req, res) => {
  const list = myConversations(req.me._id).map(c => conversationView(c, req.me._id))
    .sort((a, b) => ((a.lastMessage || {}).date || '') < ((b.lastMessage || {}).date || '') ? 1 : -1);
  const size = Number(req.query.pageSize || list.length || 1), page = Number(req.query.page || 1);
  ok(res, list.slice((page - 1) * size, page * size));
});
const unseen = (c, userId) => db.messages.filter(m => m.conversation === c._id && !m.seenBy.includes(userId)).length;
r.get('/conversations/getMyUnreadMessages', (req, res) => ok(res, myConversations(req.me._id).reduce((n, c) => n + unseen(c, req.me._id), 0)));
r.get('/messages/getMessagesNoSeenByConversation/:userId', (req, res) =>
  ok(res, myConversations(req.params.userId).map(c => ({ _id: c._id, count: unseen(c, req.params.userId) }))));
r.post('/conversations/publish/:id', (req, res) => {
  const c = byId('conversations', req.params.id), g = c && byId('groups', c.group);
  if (!c || !g) return fail(res, 404, 'conversation.messages.not-found');
  if (!memberOf(g, req.me._id)) return fail(res, 403, 'conversation.messages.forbidden');
  const m = { _id: newId(), conversation: c._id, text: req.body.text || '', date: now(), author: req.me._id,
    deleted: false, file: idOf(req.body.file) || null, seenBy: [req.me._id] };
  db.messages.push(m);
  const view = messageView(m);
  chatNs.to('conversation-' + c._id).emit('conversation private post', { message: view });
  for (const member of g.users) if (member.user !== req.me._id) notifyNs.emit('notifications-' + member.user, c._id, JSON.stringify(view));
  ok(res, view);
});
r.get('/Message', (req, res) => ok(res, listOf('messages', req.query, messageView)));
r.get('/messages/messagesBymessage/:id', (req, res) => {
  const ref = byId('messages', req.params.id);
  if (!ref) return fail(res, 404, 'message.messages.not-found');
  ok(res, db.messages.filter(m => m.conversation === ref.conversation && m.date < ref.date)
    .sort((a, b) => (a.date < b.date ? 1 : -1)).slice(0, 20).map(messageView));
});
r.get('/messages/seenAllMessage/:conversationId/:userId', (req, res) => {
  let count = 0;
  for (const m of db.messages) {
    if (m.conversation === req.params.conversationId && !m.seenBy.includes(req.params.userId)) { m.seenBy.push(req.params.userId); count++; }
  }
  ok(res, { seen: count });
});

// ---- files
r.get('/File', (req, res) => ok(res, listOf('files', req.query, fileView)));
r.post('/file/uploadMultipleFiles', upload.any(), (req, res) =>
  ok(res, (req.files || []).map(p => fileView(createFile(req.me._id, p.originalname || 'file', p.mimetype, p.buffer)))));
r.post('/file/uploadBase64', (req, res) => {
  const b64 = String(req.body.base64String || '').replace(/^data:[^,]*,/, '').replace(/\s+/g, '');
  const data = Buffer.from(b64, 'base64');
  if (!data.length) return fail(res, 400, 'file.messages.empty');
  const f = createFile(req.me._id, 'image-' + Date.now() + '.jpg', null, data);
  ok(res, Object.assign(fileView(f), { groups: [] }));
});
function myFile(req, res, change) {
  const f = byId('files', req.params.id);
  if (!f || f.deleted) return fail(res, 404, 'file.messages.not-found');
  if (f.user !== req.me._id) return fail(res, 403, 'file.messages.forbidden');
  change(f);
  ok(res, fileView(f));
}
r.post('/file/delete/:id', (req, res) => myFile(req, res, f => { f.deleted = true; f.active = false; }));
r.post('/file/doFavorite/:id', (req, res) => myFile(req, res, f => { f.favorite = true; }));
r.post('/file/deleteFavorite/:id', (req, res) => myFile(req, res, f => { f.favorite = false; }));
const myFiles = (userId) => db.files.filter(f => f.user === userId && !f.deleted && !f.isAvatar);
r.get('/file/sizeAllFiles', (req, res) => ok(res, myFiles(req.me._id).reduce((n, f) => n + f.size, 0)));
r.get('/file/sizeTypeFiles/:type', (req, res) => {  // RECORD counts videos (call recordings are videos)
  const type = req.params.type === 'RECORD' ? 'VIDEO' : req.params.type;
  ok(res, myFiles(req.me._id).filter(f => f.fileType === type).reduce((n, f) => n + f.size, 0));
});
r.post('/file/byGroups', (req, res) => {
  const ids = (req.body.groups || []).map(idOf);
  let list = db.files.filter(f => !f.deleted && f.groups.some(g => ids.includes(g)))
    .sort((a, b) => (a.created < b.created ? 1 : -1));
  if (req.body.pageSize) list = list.slice(((req.body.page || 1) - 1) * req.body.pageSize, (req.body.page || 1) * req.body.pageSize);
  ok(res, list.map(fileView));
});
r.post('/file/share/:groupId', (req, res) => {
  const g = myGroup(req, res, req.params.groupId);
  if (!g) return;
  const shared = [];
  for (const x of req.body.files || []) {
    const f = byId('files', idOf(x));
    if (f && !f.deleted && !f.groups.includes(g._id)) { f.groups.push(g._id); g.files.push(f._id); }
    if (f) shared.push(fileView(f));
  }
  ok(res, shared);
});
// Text detection runs Debian's tesseract-ocr (English and Spanish models), translation Debian's apertium.
const { spawn } = require('child_process');
function run(cmd, args, input) {  // cmd's output, or null when it fails; input is its stdin, a file (apertium opens /dev/stdin)
  const file = path.join(require('os').tmpdir(), 'backend-' + newId());
  fs.writeFileSync(file, input);
  return new Promise((resolve) => {
    const fd = fs.openSync(file, 'r'), out = [];
    const p = spawn(cmd, args, { stdio: [fd, 'pipe', 'ignore'], env: Object.assign({}, process.env, { OMP_THREAD_LIMIT: '1' }) });
    fs.closeSync(fd);
    fs.unlinkSync(file);
    p.stdout.on('data', (b) => out.push(b));
    p.on('error', () => resolve(null));
    p.on('close', (code) => resolve(code === 0 ? Buffer.concat(out).toString('utf8') : null));
  });
}
r.get('/file/textDetectionGoogle/:id', (req, res) => {
  const f = byId('files', req.params.id);
  if (!f || f.deleted) return fail(res, 404, 'file.messages.not-found');
  run('tesseract', ['stdin', 'stdout', '-l', 'eng+spa'], f.data).then((text) => {
    f.fullTextAnnotation = (text || '').trim() || null;  // null: no text found
    ok(res, fileView(f));
  });
});
// The source language is the one whose pair leaves the fewest words unknown (apertium marks them with *);
// {lang} is the target. A text already in {lang} stays as it is.
r.post('/file/translateSingleText/:lang', async (req, res) => {
  const text = String(req.body.text || ''), into = req.params.lang.toLowerCase();
  const pairs = ((await run('apertium', ['-l'], '')) || '').split(/\s+/).filter(m => /^[a-z]+-[a-z]+$/.test(m))
    .map(mode => ({ mode, from: Intl.getCanonicalLocales(mode.split('-')[0])[0], into: Intl.getCanonicalLocales(mode.split('-')[1])[0] }));
  let from = null, fewest = Infinity;
  for (const p of pairs.filter((p, i) => pairs.findIndex(q => q.from === p.from) === i)) {
    const out = await run('apertium', [p.mode], text), unknown = out === null ? Infinity : (out.match(/\*[^\s*]/g) || []).length;
    if (unknown < fewest) { from = p.from; fewest = unknown; }
  }
  const pair = pairs.find(p => p.from === from && p.into === into);
  const out = from === into ? text : pair ? await run('apertium', ['-u', pair.mode], text) : null;
  if (out === null || !text.trim()) return fail(res, 400, 'file.messages.no-translation');
  ok(res, out.trim());
});

// ---- calls
function emitCallToUsers(userIds, payload) {
  for (const id of new Set(userIds)) callsNs.emit('call-to-user-' + id, payload);
}
function logCall(c, action) {
  c.status = action;
  c.logs.push({ _id: newId(), action, date: now() });
}
r.post('/Call/create/:destination', (req, res) => {
  if (!activeSubscription(req.me._id)) return res.json({ error: true, message: 'call.messages.no-sub', object: null });
  let g = byId('groups', req.params.destination);
  if (g && (g.deleted || !memberOf(g, req.me._id))) return fail(res, 403, 'group.messages.forbidden');
  if (!g) {
    if (!byId('users', req.params.destination) || req.params.destination === req.me._id) return fail(res, 404, 'user.messages.not-found');
    g = pairGroup(req.me._id, req.params.destination);
  }
  const chat = conversationOf(g);
  const c = { _id: newId(), created: now(), group: g._id, chat: chat._id, name: g.name || null,
    createdBy: req.me._id, status: 'CREATED', logs: [], participants: [], members: [req.me._id], userRecords: [],
    subscription: activeSubscription(req.me._id)._id, public: false, deleted: false, active: true, __v: 0, edited: now() };
  logCall(c, 'CREATED');
  db.calls.push(c);
  const view = callView(c, req.me._id);
  ok(res, view);  // answered before the members hear of it, so the caller knows the call as its own
  emitCallToUsers(g.users.map(m => m.user), { call: view, caller: userView(req.me), callee: null, accept: false,
    cancel: false, deviceId: req.me.deviceID, callerGroup: view.group });
});
function myCall(req, res, id) {
  const c = byId('calls', id), g = c && byId('groups', c.group);
  if (!c) { fail(res, 404, 'call.messages.not-found'); return null; }
  if (!g || !memberOf(g, req.me._id)) { fail(res, 403, 'call.messages.forbidden'); return null; }
  return c;
}
r.post('/Call/join/:call_id', (req, res) => {
  const c = myCall(req, res, req.params.call_id);
  if (!c) return;
  if (c.status === 'FINISHED') return fail(res, 403, 'call.messages.finished');
  if (c.status !== 'ACTIVE') logCall(c, 'ACTIVE');
  if (!c.participants.includes(req.me._id)) c.participants.push(req.me._id);
  if (!c.members.includes(req.me._id)) c.members.push(req.me._id);
  ok(res, [{ alg: 'none', typ: 'JWT' }, { grants: { identity: req.me._id, video: { room: c._id } } }]
    .map(p => Buffer.from(JSON.stringify(p)).toString('base64url')).join('.') + '.stub-twilio');
});
r.post('/Call/finish/:callId', (req, res) => {
  const c = myCall(req, res, req.params.callId);
  if (!c) return;
  c.participants = c.participants.filter(id => id !== req.me._id);
  if (c.status !== 'FINISHED' && (!c.participants.length || Number(req.body.numParticipants) === 0)) {
    logCall(c, 'FINISHED');
    c.participants = [];
  }
  ok(res, callView(c, req.me._id));
});
r.get('/Call', (req, res) => ok(res, listOf('calls', req.query, c => callView(c, req.me._id))));
const myCalls = (userId) => db.calls.filter(c => { const g = byId('groups', c.group); return g && memberOf(g, userId); })
  .sort((a, b) => (a.created < b.created ? 1 : -1));
r.get('/Call/callsInProgress', (req, res) => ok(res, myCalls(req.me._id).filter(c => c.status === 'ACTIVE')
  .slice(0, Number(req.query.limit || 100)).map(c => callView(c, req.me._id))));
r.get('/Call/callsHistory', (req, res) => {  // one entry a day (yyyy-MM-dd, newest first); limit = days
  const days = [];
  for (const c of myCalls(req.me._id)) {
    const day = c.created.slice(0, 10);
    if (!days.length || days[days.length - 1]._id !== day) days.push({ _id: day, calls: [] });
    days[days.length - 1].calls.push(callView(c, req.me._id));
  }
  ok(res, days.slice(0, Number(req.query.limit || days.length)));
});
r.post('/Call/addUsers/call/:callId', (req, res) => {
  const c = myCall(req, res, req.params.callId);
  if (!c) return;
  let g = byId('groups', c.group);
  const added = (req.body || []).map(idOf).filter(id => byId('users', id) && !memberOf(g, id));
  if (g.private && added.length) {  // a 1:1 call grows into a group of its own, keeping the pair's chat apart
    g = createGroup({ name: null, createdForCall: c._id, users: g.users.map(m => newMember(m.user, req.me._id, now())) });
    c.group = g._id;
    c.chat = conversationOf(g)._id;
  }
  for (const id of added) g.users.push(newMember(id, req.me._id, now()));
  const view = callView(c, req.me._id);
  emitCallToUsers(added, { call: view, caller: userView(req.me), callee: null, accept: false, cancel: false,
    deviceId: req.me.deviceID, callerGroup: view.group });
  ok(res, view);
});
r.post('/Call/saveVideo/:id', (req, res) => {
  const c = myCall(req, res, req.params.id);
  if (!c) return;
  let rec = c.userRecords.find(u => u.user === req.me._id);
  if (!rec) c.userRecords.push(rec = { fileNames: [], _id: newId(), user: req.me._id, record: false });
  rec.record = String(req.body.record) === 'true';
  c.edited = now();
  const { participants, members, createdBy, name, ...data } = c;
  ok(res, data);
});
r.post('/Call/saveFeedback/:id', (req, res) => {
  const c = myCall(req, res, req.params.id);
  if (!c) return;
  const f = Object.assign({ _id: newId(), date: now() }, req.body, { user: req.me._id, call: c._id });
  (c.feedback = c.feedback || []).push(f);  // kept with the call, so its history shows it
  ok(res, f);
});
r.get('/Call/iceServers', (req, res) => ok(res, db.stunServers));
r.put('/Call/:id', (req, res) => {
  const c = myCall(req, res, req.params.id);
  if (!c) return;
  if (['CREATED', 'ACTIVE', 'FINISHED', 'REJECTED'].includes(req.body.status)) logCall(c, req.body.status);
  ok(res, callView(c, req.me._id));
});

r.use((req, res) => fail(res, 404, 'route.messages.not-found'));
app.use((err, req, res, next) => fail(res, err.status || 500, String(err.message || err)));  // eslint-disable-line no-unused-vars

// ---------------------------------------------------------------- Socket.IO
const io = socketio(server, { serveClient: false });
const toObject = (d) => { try { return typeof d === 'string' ? JSON.parse(d) : d; } catch (e) { return d; } };

// /calls: the server sends call-to-user-<id> (after Call/create and Call/addUsers) and relays
// answerCalls to every member of the call's group (the answering device ignores its own echo).
const callsNs = io.of('/calls');
callsNs.on('connection', (socket) => {
  socket.on('answerCalls', (raw) => {
    const d = toObject(raw) || {}, c = d.call && byId('calls', d.call._id), g = c && byId('groups', c.group);
    if (!c || !g) return;
    if (c.status === 'CREATED' && (d.cancel || (!d.accept && d.callee && g.users.length === 2))) logCall(c, 'REJECTED');
    const who = idOf(d.callee) || idOf(d.caller);
    if (d.accept && who && !c.members.includes(who)) c.members.push(who);
    emitCallToUsers(g.users.map(m => m.user), d);
  });
});

// /notification: server-originated only (notification-object-<id>, notifications-<id>, update-user).
const notifyNs = io.of('/notification');

// /chat: rooms per conversation; messages arrive by REST and go out as "conversation private post".
const chatNs = io.of('/chat');
chatNs.on('connection', (socket) => {
  socket.on('subscribe-notification-chat', (userId) => socket.join('user-' + userId));
  socket.on('subscribe-chat', (conversationId) => socket.join('conversation-' + conversationId));
  socket.on('typing', (raw) => {
    const t = toObject(raw) || {};
    socket.to('conversation-' + t.conversationId).emit('typing', t);
  });
});

// /socket.io/call/<callId>: every signalling event goes to all sockets of that call, sender included
// (several client actions take effect only on the echo); a joiner is told the current master.
const CALL_EVENTS = ['role', 'annotation-started', 'pointer-moved', 'annotation-ended', 'draw', 'reverse-draw',
  'reverse-all-draw', 'open-sidenav-screenshot', 'manipulate-file', 'screenshot', 'master-video-play',
  'master-video-pause', 'video-play', 'video-pause', 'orientation', 'zoom'];
const masters = {};  // callId -> last "role" message
io.of(/^\/socket\.io\/call\/[^/]+$/).on('connection', (socket) => {
  const nsp = socket.nsp, callId = nsp.name.split('/').pop();
  for (const ev of CALL_EVENTS) {
    socket.on(ev, (raw) => {
      const d = toObject(raw);
      if (ev === 'role') masters[callId] = d;
      nsp.emit(ev, d);
    });
  }
  socket.on('join', () => { if (masters[callId]) socket.emit('role', masters[callId]); });
  socket.on('disconnect', () => { if (!Object.keys(nsp.sockets).length) delete masters[callId]; });
});

// ---------------------------------------------------------------- initial records and start
function loadRecords(path) {
  const rec = JSON.parse(fs.readFileSync(path, 'utf8'));
  const ref = (x) => { const u = db.users.find(u => u._id === x || u.email === x); if (!u) throw new Error('unknown user ' + x); return u._id; };
  for (const u of rec.users || []) createUser(u);
  for (const [a, b] of rec.contacts || []) {
    const ua = byId('users', ref(a)), ub = byId('users', ref(b));
    ua.contacts.push(newContact(ub._id, ua._id, now()));
    ub.contacts.push(newContact(ua._id, ua._id, now()));
  }
  for (const g of rec.groups || []) {
    const ids = g.users.map(ref);
    createGroup({ _id: g._id, name: g.name, users: ids.map(id => newMember(id, ids[0], now())) });
  }
  const option = (value) => ({ options: [{ lang: 'en', value }] });
  for (const s of rec.subscriptions || []) {
    db.subscriptions.push(Object.assign({ _id: newId(), start: now(), end: new Date(Date.now() + 30 * 86400000).toISOString(),
      features: [], autoRenew: false, isDemo: false, recordVideocall: false, serialNumber: null, renovation: null,
      pricingInfo: { baseUsers: 1, baseCost: option('0'), aditionalUsers: 0, aditionalUserCost: option('0') },
      plan: { description: option('Plan'), cost: { options: [{ currency: 'EUR', amount: 0 }] }, features: [],
        requiresPaymentInfo: false, planDuration: { type: 'MONTH', quantity: 1 }, default: false, active: true,
        deleted: false, autoRenew: false, usersByVideoCall: 0, includedDevices: [] } }, s, { users: (s.users || []).map(ref) }));
  }
  db.stunServers.push(...(rec.stunServers || []).map(s => Object.assign({ _id: newId() }, s)));
}

server.listen(PORT, '127.0.0.1', () => {
  const port = server.address().port;
  baseUrl = 'http://127.0.0.1:' + port + API + '/';
  if (process.argv[2]) loadRecords(path.resolve(process.env.INIT_CWD || process.cwd(), process.argv[2]));
  console.log('backend listening on 127.0.0.1:' + port);
});
