// Stand-in for the Crisp chat relay (Socket.IO) and the website settings service, for local runs
// and tests of the library. Everything is kept in memory, for any website id; answers are built
// from what the client sent and from the files in data/ (websites, GIFs, helpdesk articles).
//
// Start:  node stubs/server.js [port] [--verbose]     (or PORT=<port>; 0 or nothing = any free port)
// Prints one line "listening <port>" on stdout when ready. Exits on SIGTERM/SIGINT, and when its
// standard input is a pipe that closes (so a test that spawns it leaves no process behind).
// --verbose (or VERBOSE=1) logs every event to stderr.
//
// Client side (what the library talks to):
//   GET  /settings/<websiteId>            settings JSON from data/websites.json (URLs made absolute); unknown id -> 404
//   Socket.IO at path /<websiteId>/       any website id (Engine.IO v3 clients allowed)
//        (on session:join, operator messages the visitor has not acknowledged yet are sent again)
//   GET  /static/<file>                   avatars, GIFs, photo.png, report.pdf
//   GET  /helpdesk/<websiteId>[/<locale>/article/<slug>]   helpdesk index / article pages (HTML)
//
// Operator side (JSON bodies; every POST answers {"delivered": <sockets reached>, ...what was emitted}):
//   GET  /sessions/<websiteId>                          sessions of a website (ids, contact, counts)
//   GET  /operator/<websiteId>/<sessionId>/log          the session, its messages, acknowledgements, commands
//   POST /operator/<websiteId>/<sessionId>/message      {"type": "text", "content": "Hi https://x.org", "preview"?: {...}|[...]|false,
//                                                        "operator"?: "<user_id from settings>"}
//        type "file"      content? {"name","url","type"}   (defaults to /static/report.pdf)
//        type "image"     content? {"name","url","type"}   (sent as type "file" with an image mime; defaults to /static/photo.png)
//        type "animation" content? {"url","type"}          (defaults to the first GIF in data/animations.json)
//        type "audio"     content  {"url","name"?,"type"?}
//        type "picker"    content  {"id","text","choices":[{"value","label","selected"?}]}
//        type "field"     content  {"id","text","hint"?}
//        URLs starting with "/" are made absolute on this server. A text with a URL and no "preview"
//        gets a preview {url, title: host+path}; "preview": false sends none.
//   POST .../compose     {"type": "start"|"stop", "excerpt"?}  -> message:compose:received
//   POST .../read        {"fingerprints"?: [..]}  (default: the visitor's unread messages) -> message:acknowledge:read:send
//   POST .../update      {"fingerprint", "content"}  -> message:updated
//   POST .../status      {"state": "alive"|"dead", "timestamp"?: ms}  -> stored, pushed as a fresh session:joined
//   POST .../available   {"available": bool}  (also POST /operator/<websiteId>/available) -> website:users:available
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');
const engineio = require('engine.io'); // socket.io's own engine, installed with it

const load = (f) => JSON.parse(fs.readFileSync(path.join(__dirname, 'data', f), 'utf8'));
const websites = load('websites.json');
const animations = load('animations.json');
const articles = load('articles.json');
const STATIC = path.join(__dirname, 'static');
const MIME = { '.png': 'image/png', '.gif': 'image/gif', '.jpg': 'image/jpeg', '.pdf': 'application/pdf',
  '.txt': 'text/plain; charset=utf-8', '.html': 'text/html; charset=utf-8' };
const verbose = process.argv.includes('--verbose') || !!process.env.VERBOSE;
const log = (...a) => { if (verbose) console.error(new Date().toISOString(), ...a); };

// ---------- state ----------
const sites = new Map(); // websiteId -> { sessions: Map<sessionId, session>, available, lastAvailable }
function site(wid) {
  if (!sites.has(wid)) {
    const online = !!(websites[wid] && websites[wid].settings.online);
    sites.set(wid, { sessions: new Map(), available: online, lastAvailable: online ? Date.now() : null });
  }
  return sites.get(wid);
}
const room = (s) => `session:${s.websiteId}/${s.id}`;
const operatorsOf = (wid) => (websites[wid] && websites[wid].settings.operators) || [];

function newSession(wid, p) {
  const id = 'session_' + crypto.randomUUID();
  const now = Date.now();
  const s = { id, websiteId: wid, hash: crypto.randomBytes(8).toString('hex'), nickname: 'visitor-' + id.slice(-4),
    createdAt: now, lastActive: now, email: null, phone: null, status: { state: 'alive', timestamp: now },
    device: { locales: p.locales, timezone: p.timezone, useragent: p.useragent, capabilities: p.capabilities },
    messages: [], activeOperators: [], compose: null,
    acks: { pending: [], delivered: [], read: [] }, commands: [] };
  site(wid).sessions.set(id, s);
  return s;
}

// Average delay between a visitor message and the next operator reply, over the website's sessions.
function responseAverage(wid) {
  const delays = [];
  for (const s of site(wid).sessions.values()) {
    let waiting = null;
    for (const m of s.messages) {
      if (m.from === 'user') { if (waiting === null) waiting = m.timestamp; }
      else if (waiting !== null) { delays.push(Math.max(0, m.timestamp - waiting)); waiting = null; }
    }
  }
  if (delays.length) return Math.round(delays.reduce((a, b) => a + b, 0) / delays.length);
  return (websites[wid] && websites[wid].response_average) || 0;
}

// The session as the client keeps it (SessionJoinedEvent keys).
function joined(s, base) {
  const st = site(s.websiteId);
  const ops = operatorsOf(s.websiteId);
  const contact = !!(s.email || s.phone);
  const out = { session_id: s.id, session_hash: s.hash, last_active: s.lastActive, buster: s.createdAt,
    initiated: s.messages.some((m) => m.from === 'user'), socket: true, nickname: s.nickname,
    identity: {}, segments: [], data: {}, users_available: st.available,
    response_metrics: { average: responseAverage(s.websiteId) }, count_operators: ops.length,
    active_operators: abs(ops.filter((o) => st.available || s.activeOperators.includes(o.user_id)), base),
    status: s.status, storage: { state: { flags: { pending: !contact, authorized: contact } } }, sync: {}, context: {} };
  if (s.email) out.email = s.email;
  if (s.phone) out.phone = s.phone;
  if (st.lastAvailable) out.last_available = st.lastAvailable;
  return out;
}

// ---------- helpers ----------
// Copy of v with every string starting with "/" made absolute on this server.
// (A bare string is left alone at the top level, so a text message "/help" stays text.)
function abs(v, base, top = true) {
  if (typeof v === 'string') return !top && v.startsWith('/') && !v.startsWith('//') ? base + v : v;
  if (Array.isArray(v)) return v.map((x) => abs(x, base, false));
  if (v && typeof v === 'object') return Object.fromEntries(Object.entries(v).map(([k, x]) => [k, abs(x, base, false)]));
  return v;
}
const baseOf = (headers) => 'http://' + (headers.host || '127.0.0.1');
const words = (q) => String(q || '').toLowerCase().split(/\s+/).filter(Boolean);
const fingerprint = () => Date.now() * 64 + crypto.randomInt(64); // same scheme as the client's ids
const language = (locale) => String(locale || '').split(/[-_]/)[0].toLowerCase();
const articlesFor = (locale) => {
  const pool = articles.filter((a) => a.locale === language(locale));
  return pool.length ? pool : articles;
};
const articleText = (a) => [a.title, ...a.tags, ...a.body].join(' ').toLowerCase();
const escapeHtml = (t) => String(t).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[c]);
const validEmail = (e) => typeof e === 'string' && /^[^\s@]+@[^\s@.]+(\.[^\s@.]+)+$/.test(e);

// ---------- Socket.IO relay ----------
const engine = new engineio.Server({ allowEIO3: true, maxHttpBufferSize: 1e6 });
const io = new Server({ serveClient: false });
io.bind(engine);

io.on('connection', (socket) => {
  const wid = websiteOfSocketUrl(socket.request.url);
  const base = baseOf(socket.handshake.headers);
  let sess = null;
  const early = []; // session commands that arrived before session:join
  socket.join('site:' + wid);
  log('connect', wid, socket.id);

  const record = (event, payload) => { if (sess) sess.commands.push({ at: Date.now(), event, payload }); };
  const emit = (target, event, payload) => { log('->', event, JSON.stringify(payload)); target.emit(event, payload); };
  // A malformed payload is reported on stderr and must not bring the stand-in down.
  const on = (event, fn) => socket.on(event, (p) => {
    try { fn(p && typeof p === 'object' ? p : {}); } catch (e) { console.error('stand-in: cannot handle', event, e); }
  });

  const sessionCommands = {
    'message:send'(p) {
      if (typeof p.fingerprint !== 'number' || !['text', 'file', 'animation', 'audio', 'picker', 'field'].includes(p.type) || p.content == null) return;
      const msg = { fingerprint: p.fingerprint, type: p.type, from: 'user', origin: p.origin || 'chat', content: p.content,
        timestamp: typeof p.timestamp === 'number' ? p.timestamp : Date.now(), is_me: true, read: false,
        user: { nickname: sess.nickname, user_id: sess.id, type: 'participant' }, preview: [] };
      const i = sess.messages.findIndex((m) => m.fingerprint === msg.fingerprint);
      if (i >= 0) sess.messages[i] = msg; else sess.messages.push(msg);
      emit(io.to(room(sess)), 'message:sent', msg);
    },
    'message:update'(p) {
      const m = sess.messages.find((x) => x.fingerprint === p.fingerprint);
      if (!m || p.content == null) return;
      m.content = p.content;
      emit(io.to(room(sess)), 'message:updated', { fingerprint: m.fingerprint, content: m.content });
    },
    'message:compose:send'(p) { sess.compose = { type: p.type, excerpt: p.excerpt, at: Date.now() }; },
    'message:acknowledge:pending'(p) { sess.acks.pending.push(...(p.fingerprints || [])); },
    'message:acknowledge:delivered'(p) { sess.acks.delivered.push(...(p.fingerprints || [])); },
    'message:acknowledge:read:received'(p) {
      const fps = p.fingerprints || [];
      sess.acks.read.push(...fps);
      sess.messages.forEach((m) => { if (m.from === 'operator' && fps.includes(m.fingerprint)) m.read = true; });
    },
    'session:heartbeat'(p) { sess.lastActive = typeof p.last_active === 'number' ? p.last_active : Date.now(); },
    'session:set_email'(p) {
      if (!validEmail(p.email)) return emit(socket, 'session:error', { type: 'email:invalid_format', value: String(p.email) });
      sess.email = p.email;
    },
    'session:set_phone'(p) { if (typeof p.phone === 'string' && p.phone.trim()) sess.phone = p.phone.trim(); },
  };

  on('session:create', (p) => {
    const s = newSession(wid, p);
    log('<- session:create', s.id);
    emit(socket, 'session:created', { session_id: s.id });
  });

  on('session:join', (p) => {
    const s = site(wid).sessions.get(p.session_id);
    log('<- session:join', p.session_id);
    if (!s) return emit(socket, 'session:error', { type: 'invalid_session', value: String(p.session_id) });
    if (sess) socket.leave(room(sess));
    sess = s;
    socket.join(room(s));
    s.lastActive = Date.now();
    if (p.locales) s.device.locales = p.locales;
    record('session:join', p);
    emit(socket, 'session:joined', joined(s, base));
    // Operator messages the visitor never acknowledged (sent while it was away) are delivered now.
    const acked = new Set([...s.acks.pending, ...s.acks.delivered]);
    s.messages.filter((m) => m.from === 'operator' && !acked.has(m.fingerprint)).forEach((m) => emit(socket, 'message:received', m));
    early.splice(0).forEach(([event, q]) => { record(event, q); sessionCommands[event](q); });
  });

  for (const event of Object.keys(sessionCommands)) {
    on(event, (p) => {
      log('<-', event, JSON.stringify(p));
      if (!sess) return early.push([event, p]);
      record(event, p);
      sessionCommands[event](p);
    });
  }

  on('media:animation:list', (p) => {
    record('media:animation:list', p);
    const q = words(p.list && p.list.query);
    const results = animations.filter((a) => q.every((w) => a.tags.some((t) => t.includes(w))))
      .map((a) => ({ url: base + a.url, type: a.type }));
    emit(socket, 'media:animation:listed', { id: p.id, results });
  });

  on('helpdesk:article:search', (p) => {
    record('helpdesk:article:search', p);
    const search = p.search || {};
    const q = words(search.query);
    const limit = 10;
    const results = articlesFor(search.locale).filter((a) => q.every((w) => articleText(a).includes(w)))
      .slice(0, limit).map((a) => ({ locale: a.locale, slug: a.slug, title: a.title }));
    emit(socket, 'helpdesk:article:searched', { id: p.id, search: { query: search.query, locale: search.locale, limit }, results });
  });

  on('helpdesk:article:suggest', (p) => {
    record('helpdesk:article:suggest', p);
    const suggest = p.suggest || {};
    const q = words(suggest.part);
    const limit = 3;
    const prefixes = (a) => [a.title, ...a.tags].join(' ').toLowerCase().split(/[^\p{L}\p{N}]+/u);
    const results = q.length ? articlesFor(suggest.locale)
      .filter((a) => q.every((w) => prefixes(a).some((t) => t.startsWith(w)))).slice(0, limit).map((a) => a.slug) : [];
    emit(socket, 'helpdesk:article:suggested', { id: p.id, suggest: { part: suggest.part, locale: suggest.locale, limit }, results });
  });

  socket.on('disconnect', () => log('disconnect', wid, socket.id));
});

// "/<websiteId>/?EIO=..." -> websiteId
function websiteOfSocketUrl(url) {
  const u = new URL(url, 'http://x');
  const parts = u.pathname.split('/').filter(Boolean);
  return u.searchParams.has('EIO') && parts.length === 1 ? decodeURIComponent(parts[0]) : null;
}

// ---------- operator side ----------
function operatorMessage(s, body, base) {
  const ops = operatorsOf(s.websiteId);
  const op = ops.find((o) => o.user_id === body.operator) || ops[0] || { user_id: body.operator || 'operator', name: 'Operator' };
  let type = body.type || 'text';
  let content = body.content;
  const fileLike = (dflt) => {
    const c = Object.assign({}, dflt && !(content && content.url) ? dflt : {}, content || {});
    if (!c.name) c.name = path.basename(new URL(c.url, 'http://x').pathname);
    if (!c.type) c.type = MIME[path.extname(c.name)] || 'application/octet-stream';
    return c;
  };
  switch (type) {
    case 'text':
      if (typeof content !== 'string' || !content) throw new Error('text needs a string "content"');
      break;
    case 'image': type = 'file'; content = fileLike({ url: '/static/photo.png' }); break;
    case 'file': content = fileLike({ url: '/static/report.pdf' }); break;
    case 'audio':
      if (!content || !content.url) throw new Error('audio needs content {url, type?}');
      content = fileLike();
      break;
    case 'animation': content = content && content.url ? { type: 'image/gif', ...content } : { url: animations[0].url, type: animations[0].type }; break;
    case 'picker':
      if (!content || !content.id || !content.text || !Array.isArray(content.choices)) throw new Error('picker needs content {id, text, choices}');
      content = { id: content.id, text: content.text,
        choices: content.choices.map((c) => ({ value: c.value, label: c.label || c.value, selected: !!c.selected })) };
      break;
    case 'field':
      if (!content || !content.id || !content.text) throw new Error('field needs content {id, text, hint?}');
      break;
    default: throw new Error('unknown type ' + type);
  }
  let preview = body.preview;
  if (preview === undefined && type === 'text') {
    const link = content.match(/https?:\/\/[^\s)]+/);
    preview = link ? [{ url: link[0], title: new URL(link[0]).host + new URL(link[0]).pathname, playable: false }] : [];
  }
  preview = !preview ? [] : Array.isArray(preview) ? preview : [preview];
  return { fingerprint: fingerprint(), type, from: 'operator', origin: 'chat', content: abs(content, base), timestamp: Date.now(),
    is_me: false, read: false, user: { nickname: op.name, user_id: op.user_id, type: 'participant' },
    preview: abs(preview.map((p) => ({ playable: false, ...p })), base) };
}

const delivered = (r) => (io.of('/').adapter.rooms.get(r) || new Set()).size;

function operatorAction(action, wid, s, body, base) {
  const to = (event, payload, r = room(s)) => { log('->', event, JSON.stringify(payload)); io.to(r).emit(event, payload); return { delivered: delivered(r), event, payload }; };
  switch (action) {
    case 'message': {
      const msg = operatorMessage(s, body, base);
      s.messages.push(msg);
      if (!s.activeOperators.includes(msg.user.user_id)) s.activeOperators.push(msg.user.user_id);
      return to('message:received', msg);
    }
    case 'compose':
      if (!['start', 'stop'].includes(body.type)) throw new Error('"type" must be "start" or "stop"');
      return to('message:compose:received', { type: body.type, excerpt: body.excerpt || '', timestamp: Date.now() });
    case 'read': {
      const fps = Array.isArray(body.fingerprints) ? body.fingerprints
        : s.messages.filter((m) => m.from === 'user' && !m.read).map((m) => m.fingerprint);
      s.messages.forEach((m) => { if (m.from === 'user' && fps.includes(m.fingerprint)) m.read = true; });
      if (!fps.length) return { delivered: 0, event: null, payload: null };
      return to('message:acknowledge:read:send', { origin: 'chat', fingerprints: fps, website_id: wid });
    }
    case 'update': {
      const m = s.messages.find((x) => x.fingerprint === body.fingerprint);
      if (!m) throw Object.assign(new Error('no message with fingerprint ' + body.fingerprint), { status: 404 });
      if (body.content == null) throw new Error('"content" is required');
      m.content = abs(body.content, base);
      return to('message:updated', { fingerprint: m.fingerprint, content: m.content });
    }
    case 'status':
      if (!['alive', 'dead'].includes(body.state)) throw new Error('"state" must be "alive" or "dead"');
      s.status = { state: body.state, timestamp: typeof body.timestamp === 'number' ? body.timestamp : Date.now() };
      return to('session:joined', joined(s, base));
    default: throw Object.assign(new Error('unknown action ' + action), { status: 404 });
  }
}

function setAvailable(wid, body) {
  if (typeof body.available !== 'boolean') throw new Error('"available" must be a boolean');
  const st = site(wid);
  st.available = body.available;
  if (body.available) st.lastAvailable = Date.now();
  log('->', 'website:users:available', body.available);
  io.to('site:' + wid).emit('website:users:available', body.available);
  return { delivered: delivered('site:' + wid), event: 'website:users:available', payload: body.available };
}

// ---------- HTTP ----------
function send(res, status, body, type = 'application/json; charset=utf-8') {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body, null, 2));
  res.writeHead(status, { 'content-type': type, 'content-length': buf.length, 'cache-control': 'no-store' });
  res.end(buf);
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    let data = '';
    req.on('data', (c) => { data += c; if (data.length > 1e6) req.destroy(); });
    req.on('end', () => { try { resolve(data.trim() ? JSON.parse(data) : {}); } catch (e) { reject(new Error('body is not JSON')); } });
    req.on('error', reject);
  });
}

function helpdeskPage(title, inner) {
  return `<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">` +
    `<title>${escapeHtml(title)}</title></head><body style="font-family:sans-serif;margin:16px">${inner}</body></html>`;
}

async function route(req, res) {
  const u = new URL(req.url, 'http://x');
  const parts = u.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  const base = baseOf(req.headers);
  const method = req.method === 'HEAD' ? 'GET' : req.method;
  const m = (want, n, head) => method === want && parts.length === n && parts[0] === head;

  if (m('GET', 2, 'settings')) {
    const w = websites[parts[1]];
    return w ? send(res, 200, abs(w.settings, base)) : send(res, 404, { error: 'website not found' });
  }
  if (m('GET', 2, 'static')) {
    const file = path.join(STATIC, path.basename(parts[1]));
    return fs.readFile(file, (e, buf) => e ? send(res, 404, { error: 'not found' })
      : send(res, 200, buf, MIME[path.extname(file)] || 'application/octet-stream'));
  }
  if (m('GET', 2, 'helpdesk') && websites[parts[1]]) {
    const list = articles.map((a) => `<li><a href="/helpdesk/${encodeURIComponent(parts[1])}/${a.locale}/article/${a.slug}">${escapeHtml(a.title)}</a></li>`);
    return send(res, 200, helpdeskPage('Help center', `<h1>${escapeHtml(websites[parts[1]].settings.website)} help center</h1><ul>${list.join('')}</ul>`), MIME['.html']);
  }
  if (m('GET', 5, 'helpdesk') && parts[3] === 'article') {
    const a = articles.find((x) => x.locale === parts[2] && x.slug === parts[4]);
    if (!a) return send(res, 404, helpdeskPage('Not found', '<h1>Article not found</h1>'), MIME['.html']);
    return send(res, 200, helpdeskPage(a.title, `<h1>${escapeHtml(a.title)}</h1>` + a.body.map((p) => `<p>${escapeHtml(p)}</p>`).join('')), MIME['.html']);
  }
  if (m('GET', 2, 'sessions')) {
    return send(res, 200, [...site(parts[1]).sessions.values()].map((s) => ({ session_id: s.id, nickname: s.nickname,
      email: s.email, phone: s.phone, created_at: s.createdAt, last_active: s.lastActive, status: s.status,
      messages: s.messages.length, connected: delivered(room(s)) })));
  }
  if (parts[0] === 'operator' && req.method === 'POST' && parts.length === 3 && parts[2] === 'available') {
    return send(res, 200, setAvailable(parts[1], await readJson(req)));
  }
  if (parts[0] === 'operator' && parts.length === 4) {
    const [, wid, sid, action] = parts;
    const s = site(wid).sessions.get(sid);
    if (!s) return send(res, 404, { error: 'session not found' });
    if (req.method === 'GET' && action === 'log') {
      return send(res, 200, { session: joined(s, base), device: s.device, messages: s.messages,
        sent_by_visitor: s.messages.filter((x) => x.from === 'user'), acknowledged: s.acks, compose: s.compose, commands: s.commands });
    }
    if (req.method === 'POST') {
      const body = await readJson(req);
      return send(res, 200, action === 'available' ? setAvailable(wid, body) : operatorAction(action, wid, s, body, base));
    }
  }
  send(res, 404, { error: 'no route ' + req.method + ' ' + u.pathname });
}

const server = http.createServer((req, res) => {
  if (websiteOfSocketUrl(req.url) !== null) return engine.handleRequest(req, res); // Engine.IO polling
  route(req, res).catch((e) => send(res, e.status || 400, { error: e.message }));
});
server.on('upgrade', (req, socket, head) => {
  if (websiteOfSocketUrl(req.url) !== null) engine.handleUpgrade(req, socket, head);
  else socket.destroy();
});

const port = Number(process.argv.slice(2).find((a) => /^\d+$/.test(a)) || process.env.PORT || 0);
server.listen(port, '127.0.0.1', () => console.log('listening ' + server.address().port));

const quit = () => process.exit(0);
process.on('SIGTERM', quit);
process.on('SIGINT', quit);
try {
  const st = fs.fstatSync(0);
  if (st.isFIFO() || st.isSocket()) { process.stdin.on('end', quit).on('close', quit).resume(); }
} catch (e) { /* no stdin */ }
