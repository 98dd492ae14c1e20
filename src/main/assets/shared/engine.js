// Swaps each list entry's `from` text for its `to` text in the page, marking each swapped piece in
// a span that keeps the original, so later runs neither swap it again nor lose it.
(() => {
  const h = globalThis.__kindedHost, b = document.body;
  if (!h || !b) return;
  const skip = 'script,style,textarea,input,select,noscript,[contenteditable],[data-kinded]';
  const show = s => {
    const on = h.prefs.on;
    s.textContent = on ? s.dataset.kindedTo : s.dataset.kinded;
    if (on && h.prefs.peek) s.title = s.dataset.kinded; else s.removeAttribute('title');
  };
  // The sorted list and its pattern are built once per list that configure() hands in, not on
  // every batch of page changes.
  let compiled = null;
  const compile = () => {
    if (compiled && compiled.source === h.list) return compiled;
    const list = ((h.list || {}).swaps || []).filter(s => s && s.from).sort((x, y) => y.from.length - x.from.length);
    const re = list.length && new RegExp(list.map(s => '(' + s.from.replace(/[.*+?^${}()|[\]\\]/g, '\\$&') + ')').join('|'), 'gi');
    return compiled = {source: h.list, list, re};
  };
  const swap = roots => {
    const {list, re} = compile();
    if (!h.prefs.on || !list.length) return;
    const nodes = [];
    for (const r of roots) {
      if (r.nodeType == 3) nodes.push(r);
      else for (const w = document.createTreeWalker(r, 4); w.nextNode();) nodes.push(w.currentNode);
    }
    for (const t of nodes) {
      if (!t.parentElement || t.parentElement.closest(skip) || !b.contains(t)) continue;
      const f = document.createDocumentFragment();
      let last = 0;
      for (const m of t.data.matchAll(re)) {
        const s = list[m.findIndex((g, i) => i && g !== undefined) - 1], sp = document.createElement('span');
        sp.dataset.kinded = m[0]; sp.dataset.kindedTo = s.to;
        show(sp); f.append(t.data.slice(last, m.index), sp); h.record(s);
        last = m.index + m[0].length;
      }
      if (last) { f.append(t.data.slice(last)); t.replaceWith(f); }
    }
  };
  b.querySelectorAll('[data-kinded]').forEach(show);
  swap([b]);
  // Leftover text around new spans holds no match, so the observer's own changes end quietly.
  if (!h.mo) {
    h.mo = new MutationObserver(ms => swap(ms.flatMap(m => m.type == 'characterData' ? [m.target] : [...m.addedNodes])));
    h.mo.observe(b, {childList: true, subtree: true, characterData: true});
  }
})();
