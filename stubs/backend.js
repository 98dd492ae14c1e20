// A small working stand-in for the Kinded backend, which can't be reached here, for local runs.
// Start: node stubs/backend.js [port] (default 8787); point API at http://127.0.0.1:PORT/api/kinded/
// Actions (query a=): list, me (&u=), submit, report, kinder (POST JSON). State lives in memory.
const http = require('node:http');
const swaps = require('./seed.json');
const counts = new Map();
let next = 1;

const count = (u, key) => {
  u = String(u ?? '');
  if (!counts.has(u)) counts.set(u, { submitted: 0, reported: 0 });
  counts.get(u)[key]++;
};

const kinder = (text) => {
  const froms = swaps.map((s) => s.from).sort((a, b) => b.length - a.length);
  const to = new Map(swaps.map((s) => [s.from.toLowerCase(), s.to]));
  const re = new RegExp(froms.map((f) => f.replace(/[.*+?^${}()|[\]\\]/g, '\\$&')).join('|'), 'gi');
  return text.replace(re, (m) => to.get(m.toLowerCase()) ?? m);
};

const act = (a, q, b) => {
  if (a === 'list') return [200, { swaps }];
  if (a === 'me') {
    const u = q.get('u') ?? '';
    return [200, { uid: u, pro: false, submitted: 0, reported: 0, ...counts.get(u) }];
  }
  if (a === 'submit') {
    if (typeof b.from !== 'string' || b.from.length < 3 || typeof b.to !== 'string') {
      return [400, { error: 'A swap needs a from of at least 3 characters and a to.' }];
    }
    const id = 'u' + next++;
    swaps.push({ id, from: b.from, to: b.to });
    count(b.u, 'submitted');
    return [200, { id }];
  }
  if (a === 'report') {
    count(b.u, 'reported');
    return [200, { ok: true }];
  }
  if (a === 'kinder') return [200, { text: kinder(String(b.text ?? '')) }];
};

const server = http.createServer((req, res) => {
  let data = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => (data += chunk));
  req.on('end', () => {
    const url = new URL(req.url, 'http://x');
    const a = url.searchParams.get('a');
    const post = { submit: 1, report: 1, kinder: 1 }[a];
    let out = [404, { error: 'Unknown action.' }];
    if (url.pathname === '/api/kinded/' && req.method === (post ? 'POST' : 'GET')) {
      let b = {};
      try {
        if (post) b = JSON.parse(data);
      } catch {
        b = null;
      }
      if (!b || typeof b !== 'object' || Array.isArray(b)) {
        out = [400, { error: 'The body must be a JSON object.' }];
      } else out = act(a, url.searchParams, b) ?? out;
    }
    console.log(req.method, req.url, out[0]);
    res.writeHead(out[0], { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(out[1]));
  });
});

server.listen(Number(process.argv[2]) || 8787, '127.0.0.1');
