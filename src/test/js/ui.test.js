const test = require('node:test');
const assert = require('node:assert/strict');
const fs = require('node:fs');
const path = require('node:path');
const {JSDOM} = require('jsdom');

const html = fs.readFileSync(path.join(__dirname, '../../..', 'src/main/assets/ui/index.html'), 'utf8');
const base = {prefs: {on: true, peek: false, onboarded: true, age: 'adult', name: 'Ana'}, bookmarks: [], history: [], downloads: [],
  stats: {total: 0, days: {}, activeDays: []}, sync: {ok: true}, tabs: [{id: 1, url: 'kinded:home', title: 'Home', error: ''}],
  active: 1, panel: false, listCount: 0};

const load = () => {
  const sent = [];
  const w = new JSDOM(html, {runScripts: 'dangerously', beforeParse: win => { win.KindedNative = {send: m => sent.push(JSON.parse(m))}; }}).window;
  const click = label => [...w.document.querySelectorAll('button')].find(b => b.textContent === label).click();
  const text = () => w.document.body.textContent;
  return {w, sent, click, text, last: () => [sent.at(-1).action, sent.at(-1).data], id: () => sent.at(-1).id};
};

test('asks for state, onboards with age and name', () => {
  const {w, sent, click, last} = load();
  assert.equal(sent[0].action, 'state');
  w.kindedReceive({...base, prefs: {...base.prefs, onboarded: false, age: null, name: ''}});
  w.document.querySelectorAll('input[type=radio]')[1].click();
  const name = w.document.querySelector('input[name=name]');
  name.value = 'Bo';
  name.dispatchEvent(new w.Event('input'));
  click('Start');
  assert.deepEqual(last(), ['settings', {age: 'under18', name: 'Bo', onboarded: true}]);
});

test('library lists bookmarks as text and removes one', () => {
  const {w, click, text, last} = load();
  w.kindedReceive({...base, panel: true, openPanel: 'library', draft: {}, bookmarks: [{title: '<b>T</b>', url: 'https://a.example/'}]});
  assert.ok(text().includes('<b>T</b>'));
  assert.equal(w.document.querySelector('main b'), null);
  click('Remove');
  assert.deepEqual(last(), ['removeBookmark', {url: 'https://a.example/'}]);
});

test('helper uses the draft, shows the answer, copies it; errors show', () => {
  const {w, click, text, last, id} = load();
  w.kindedReceive({...base, panel: true, openPanel: 'helper', draft: {text: 'shut up'}});
  click('Say it kinder');
  assert.deepEqual(last(), ['helper', {text: 'shut up', voice: 'gentle'}]);
  w.kindedReply(id(), {text: 'Could we pause?'}, null);
  assert.ok(text().includes('Could we pause?'));
  click('Copy');
  assert.deepEqual(last(), ['copy', {text: 'Could we pause?'}]);
  w.kindedReply(id(), null, 'Text is too long.');
  assert.equal(w.document.getElementById('msg').textContent, 'Text is too long.');
});
