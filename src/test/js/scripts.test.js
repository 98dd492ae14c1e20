const test = require('node:test');
const assert = require('node:assert/strict');
const fs = require('node:fs');
const path = require('node:path');
const {JSDOM} = require('jsdom');

const dir = path.join(__dirname, '../../..', 'src/main/assets/shared');
const [adapter, engine] = ['adapter.js', 'engine.js'].map(f => fs.readFileSync(path.join(dir, f), 'utf8'));
const swaps = [{id: 'a', from: 'stupid', to: 'less stupid'}, {id: 'b', from: 'stupid idea', to: 'odd plan'}, {id: 'c', from: '1+1', to: 'two'}];
// Joined exactly as MainActivity.inject() joins it; results go through JSON as in the app.
const inject = (w, prefs, list = {swaps}) => w.eval(adapter + '\nglobalThis.__kindedHost.configure(' + JSON.stringify({kinded: prefs, kindedList: list}) + ');\n' + engine);
const call = (w, js) => JSON.parse(JSON.stringify(w.eval(js)));
const drain = w => call(w, 'globalThis.__kindedHost?.drain()||{}').lifted;
const page = w => call(w, 'globalThis.__kindedHost?.page()||[]').map(e => e.id + e.count).sort().join();
const setup = () => {
  const w = new JSDOM('<p>A Stupid idea, so STUPID. 11 is not 1+1.</p><script>"stupid"</script><style>.stupid{}</style>' +
    '<textarea>stupid</textarea><div contenteditable>stupid</div>', {runScripts: 'outside-only'}).window;
  inject(w, {on: true});
  return w;
};
const text = w => w.document.querySelector('p').textContent;

test('swaps visible text case-insensitively, longest first, literally, and counts', () => {
  const w = setup();
  assert.equal(text(w), 'A odd plan, so less stupid. 11 is not two.');
  assert.equal(page(w), 'a1,b1,c1');
  assert.equal(drain(w), 3);
  assert.equal(drain(w), 0);
  const d = w.document;
  assert.deepEqual([d.querySelector('script').text, d.querySelector('style').textContent, d.querySelector('textarea').value, d.querySelector('div').textContent],
    ['"stupid"', '.stupid{}', 'stupid', 'stupid']);
});

test('reinjection swaps nothing twice; off restores, on again without recount; peek titles', () => {
  const w = setup();
  inject(w, {on: true});
  assert.equal(text(w), 'A odd plan, so less stupid. 11 is not two.');
  inject(w, {on: false});
  assert.equal(text(w), 'A Stupid idea, so STUPID. 11 is not 1+1.');
  inject(w, {on: true, peek: true});
  assert.equal(text(w), 'A odd plan, so less stupid. 11 is not two.');
  assert.equal(w.document.querySelector('[data-kinded]').title, 'Stupid idea');
  inject(w, {on: true});
  assert.equal(w.document.querySelector('[title]'), null);
  assert.equal(page(w), 'a1,b1,c1');
  assert.equal(drain(w), 3);
});

test('text added later is swapped once', async () => {
  const w = setup();
  drain(w);
  w.document.body.insertAdjacentHTML('beforeend', '<b>so stupid</b>');
  await new Promise(r => setTimeout(r));
  assert.equal(w.document.querySelector('b').textContent, 'so less stupid');
  assert.equal(drain(w), 1);
});

test('empty list or missing body is harmless', () => {
  const w = setup();
  inject(w, {on: true}, {swaps: []});
  inject(w, {on: true}, null);
  w.document.body.remove();
  inject(w, {on: true});
  assert.equal(drain(w), 3);
});
