// Page-side host: keeps prefs, the swap list and swap counts across repeated injections.
(() => {
  if (globalThis.__kindedHost) return;
  const seen = new Map();
  let lifted = 0;
  const h = globalThis.__kindedHost = {
    prefs: {}, list: {},
    configure(m) { h.prefs = m.kinded || {}; h.list = m.kindedList || {}; },
    record(s) {
      if (!seen.has(s.id)) seen.set(s.id, {id: s.id, from: s.from, to: s.to, count: 0});
      seen.get(s.id).count++; lifted++;
    },
    drain() { const n = lifted; lifted = 0; return {lifted: n}; },
    page: () => [...seen.values()]
  };
})();
