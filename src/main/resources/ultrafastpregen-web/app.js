'use strict';
// The manager's page. Every /api/ call carries "Authorization: Bearer <token>"; bodies are
// form-encoded. The server's content policy allows no inline script or style.

const $ = id => document.getElementById(id);
const SETTINGS = ['batch_size', 'threads', 'parallel_features', 'skip_existing_chunks',
    'resume_after_restart', 'release_memory_each_batch', 'terrain_pipeline'];

let token = sessionStorage.getItem('ufpToken');
let cursor = null;       // ufp.sequence of the last poll; null asks without "since"
let polling = 0;         // bumped on each log-in, so only the newest poll loop goes on
let polls = 0;
let last = null;         // the last poll answer
let linkOff = null;      // the link's "off" in the last poll: the info line is fetched again when it changes
let finishedWhen = -1;   // "when" of the newest finished run in the last poll, 0 for none
let plan = null;         // the last /api/link/plan answer
let assigned = new Map(); // "tx,tz" -> index into choices(): the tiles edited on the map
const worlds = {};       // dimension -> Map "rx,rz" -> region
const view = {x: 0, z: 0, scale: 0.25}; // the block at the canvas centre; pixels per block

// ------------------------------------------------------------------ requests

async function request(path, fields, post) {
    const form = new URLSearchParams();
    for (const [key, value] of Object.entries(fields || {})) {
        if (value == null) continue;
        for (const one of [].concat(value)) form.append(key, one);
    }
    const init = {method: post ? 'POST' : 'GET', headers: {}};
    if (token) init.headers.Authorization = 'Bearer ' + token;
    if (post) init.body = form;
    const query = !post && form.toString() ? '?' + form : '';
    const response = await fetch(path + query, init);
    if (response.status === 401 && path !== '/api/login') {
        logout('The token was refused: log in again.');
        throw new Error('wrong token');
    }
    return response;
}

async function api(path, fields, post) {
    const answer = await (await request(path, fields, post)).json();
    if (answer && answer.error) throw new Error(answer.error);
    return answer;
}

const sleep = ms => new Promise(done => setTimeout(done, ms));

// Map pictures are fetched three at a time.
const jobs = [];
let working = 0;
function queue(job) {
    if (job) jobs.push(job);
    while (working < 3 && jobs.length) {
        working++;
        jobs.shift()().catch(() => {}).finally(() => { working--; queue(); });
    }
}

// ------------------------------------------------------------------ login

async function login(text) {
    text = text.trim();
    $('login-error').textContent = '';
    try {
        // A code from /ufpmanager has 8 characters, a token at least 16.
        if (text.length < 16) {
            token = null;
            token = (await api('/api/login', {code: text}, true)).token;
        } else {
            token = text;
        }
        await start();
    } catch (failure) {
        logout(failure.message === 'wrong token' ? 'Wrong token.' : failure.message);
    }
}

function logout(message) {
    token = null;
    polling++;
    sessionStorage.removeItem('ufpToken');
    $('app').hidden = true;
    $('login').hidden = false;
    $('login-error').textContent = message || '';
}

async function start() {
    await showInfo();
    sessionStorage.setItem('ufpToken', token);
    $('login').hidden = true;
    $('app').hidden = false;
    const shown = $('dimension').value;
    $('dimension').replaceChildren();
    for (const id of (await api('/api/dimensions')).dimensions) $('dimension').append(new Option(id, id));
    if (shown) $('dimension').value = shown;
    await loadSettings();
    cursor = null;
    poll(++polling);
    loadMap();
    checkHealth();
}

async function showInfo() {
    const info = await api('/api/info');
    $('info').textContent = 'Manager ' + info.manager
        + (info.ufp ? ' · pregen ' + info.ufp.version + ' (api ' + info.ufp.api + ')' : '')
        + (info.link ? ' · link ' + info.link.version : '')
        + ' · world ' + (info.world || '?') + ' · ' + info.cpus + ' CPUs · heap '
        + info.heapMaxMb + ' MB · ' + info.system + ' · Java ' + info.java;
}

// ------------------------------------------------------------------ poll

async function poll(loop) {
    try {
        show(await api('/api/poll', cursor == null ? {} : {since: cursor}));
    } catch (failure) {
        $('live').textContent = 'No answer: ' + failure.message;
    }
    if (loop === polling) setTimeout(() => poll(loop), 1500);
}

function show(answer) {
    last = answer;
    $('health-level').textContent = answer.health;
    $('health-level').className = answer.health;
    $('live').textContent = '· heap used ' + answer.heapUsedMb + ' MB · up ' + time(answer.uptimeMs);
    const ufp = answer.ufp;
    if (ufp) {
        cursor = ufp.sequence;
        for (const batch of ufp.batches) addLive(batch.dimension, batch.chunks);
        const s = ufp.status;
        $('status').textContent = !s ? 'No run.' : (ufp.running ? 'Running: ' : '') + s.state
            + ' in ' + s.dimension + ' at ' + s.x + ', ' + s.z + ', ' + s.shape + ' of radius ' + s.radius
            + ': ' + s.done + ' of ' + s.total + ' chunks (' + ((s.progress || 0) * 100).toFixed(1)
            + ' %), ' + s.kept + ' kept, ' + Math.round(s.chunksPerSecond || 0) + ' chunks/s, '
            + time(s.elapsedMs) + ' gone, ' + time(s.etaMs) + ' left. ' + (s.stage || '');
        $('finished').replaceChildren(...ufp.finished.map(run => item(
            new Date(run.when).toLocaleString() + ': ' + run.state + ' in ' + run.dimension + ' at '
            + run.x + ', ' + run.z + ' (' + run.shape + ' ' + run.radius + '), ' + run.done + ' of '
            + run.total + ' chunks, ' + time(run.elapsedMs))));
        // A run that finished wrote its regions: the pictures and the health are fetched again, the
        // health also after the server's next refresh of its live checks (every 5 s). The list
        // holds at most 30 runs, so a new run shows in its newest entry, not in its length.
        const newest = ufp.finished.length ? ufp.finished[0].when : 0;
        if (finishedWhen >= 0 && newest !== finishedWhen) { loadMap(); checkHealth(); setTimeout(checkHealth, 6000); }
        finishedWhen = newest;
    }
    showLink(answer.link);
    const off = !!(answer.link && answer.link.off);
    if (linkOff !== null && off !== linkOff) showInfo().catch(() => {});
    linkOff = off;
    if (++polls % 10 === 0 && ((ufp && ufp.running) || (answer.link && answer.link.run))) checkHealth();
    draw();
}

function showLink(link) {
    if (!link) return;
    $('link-state').textContent = link.off ? 'The link is off (/pregen ufplink on turns it on).'
        : 'Role ' + link.role + (link.port ? ' · port ' + link.port : '')
          + (link.tileChunks ? ' · tiles of ' + link.tileChunks + ' chunks' : '') // 0: not a host
          + (link.activity ? ' · ' + link.activity : '')
          + (link.client ? ' · client ' + link.client.name + ' of ' + link.client.host + ':' + link.client.port
             + ', ' + link.client.state + ', ' + link.client.tilesDone + ' tiles, '
             + link.client.chunksSent + ' chunks sent' : '');
    const head = ['Name', 'Address', 'State', 'Busy', 'Tile', 'Tiles done', 'Chunks', 'MB',
        'Chunks/s', 'Threads', 'Heap MB', 'System', 'Version', 'Connected'];
    $('machines').replaceChildren(...(link.machines.length ? [row(head, 'th')] : []),
        ...link.machines.map(m => row([m.name, m.address, m.state, m.busy,
            m.tileX + ', ' + m.tileZ, m.tilesDone, m.chunks, m.megabytes,
            Math.round(m.chunksPerSecond || 0), m.threads, m.heapMaxMb, m.system, m.version,
            time(m.connectedMs)], 'td')));
    $('refusals').replaceChildren(...link.refusals.map(r => item(
        'Refused ' + r.name + ' (' + r.address + '): ' + r.reason, 'warn')));
    const run = link.run;
    $('link-run').textContent = !run ? '' : (run.running ? 'Link run going: ' : 'Link run: ')
        + run.written + ' written, ' + run.replaced + ' replaced, ' + run.kept + ' kept, ' + run.held
        + ' held, ' + run.rejected + ' rejected, ' + run.skipped + ' skipped, ' + time(run.elapsedMs)
        + (run.waitingFor ? ', ' + run.waitingFor : '')
        + (run.stopReason ? ', stopped: ' + run.stopReason : '');
}

// ------------------------------------------------------------------ map

function region(dimension, rx, rz) {
    const regions = worlds[dimension] || (worlds[dimension] = new Map());
    const key = rx + ',' + rz;
    if (!regions.has(key)) regions.set(key, {rx, rz, onDisk: false, asked: {}});
    return regions.get(key);
}

// One pixel per chunk of a region.
function grid() {
    const canvas = document.createElement('canvas');
    canvas.width = canvas.height = 32;
    return canvas;
}

function addLive(dimension, pairs) {
    for (let i = 0; i < pairs.length; i += 2) {
        const r = region(dimension, pairs[i] >> 5, pairs[i + 1] >> 5);
        r.live = r.live || grid();
        const g = r.live.getContext('2d');
        g.fillStyle = '#29f';
        g.fillRect(pairs[i] & 31, pairs[i + 1] & 31, 1, 1);
    }
}

async function loadMap() {
    const dimension = $('dimension').value;
    try {
        const list = (await api('/api/map/regions', {dimension})).regions;
        $('map-note').textContent = list.length + ' regions';
        for (const [rx, rz] of list) {
            const r = region(dimension, rx, rz);
            r.onDisk = true;
            r.asked = {};
            queue(() => loadStored(dimension, r));
        }
        draw();
    } catch (failure) {
        $('map-note').textContent = failure.message;
    }
}

async function loadStored(dimension, r) {
    const response = await request('/api/map/region', {dimension, x: r.rx, z: r.rz});
    if (!response.ok) return;
    const bits = new Uint8Array(await response.arrayBuffer());
    const canvas = grid(), g = canvas.getContext('2d');
    g.fillStyle = '#777';
    for (let i = 0; i < 1024; i++) {
        if (bits[i >> 3] & (1 << (i & 7))) g.fillRect(i & 31, i >> 5, 1, 1);
    }
    r.stored = canvas;
    draw();
}

async function loadPicture(dimension, r, size) {
    for (let tries = 0; tries < 40; tries++) {
        const response = await request('/api/map/terrain', {dimension, x: r.rx, z: r.rz, size});
        // 202: still drawing or busy, ask again.
        if (response.status === 202) { await sleep(1500); continue; }
        if (!response.ok) return;
        r[size] = await createImageBitmap(await response.blob());
        draw();
        return;
    }
}

function colour(name) {
    let hash = 0;
    for (const c of name || '') hash = (hash * 31 + c.charCodeAt(0)) % 360;
    return name ? 'hsl(' + hash + ', 70%, 55%)' : '#888';
}

// Names a tile can be given: the plan's, then the connected machines not in it.
function choices() {
    const names = plan ? [...plan.names] : [];
    for (const m of (last && last.link ? last.link.machines : [])) if (!names.includes(m.name)) names.push(m.name);
    return names;
}

function draw() {
    const canvas = $('map'), g = canvas.getContext('2d');
    const w = canvas.width, h = canvas.height, s = view.scale;
    const sx = x => (x - view.x) * s + w / 2, sz = z => (z - view.z) * s + h / 2;
    g.fillStyle = '#222';
    g.fillRect(0, 0, w, h);
    g.imageSmoothingEnabled = false;
    const dimension = $('dimension').value;
    const size = s > 0.3 ? 'full' : 'small';
    for (const r of (worlds[dimension] || new Map()).values()) {
        const x = sx(r.rx * 512), z = sz(r.rz * 512), side = 512 * s;
        if (x > w || z > h || x + side < 0 || z + side < 0) continue;
        if (r.onDisk && !r.asked[size]) {
            r.asked[size] = true;
            queue(() => loadPicture(dimension, r, size));
        }
        if (r.stored) g.drawImage(r.stored, x, z, side, side);
        const picture = r[size] || r.small || r.full;
        if (picture) g.drawImage(picture, x, z, side, side);
        if (r.live) {
            g.globalAlpha = 0.6;
            g.drawImage(r.live, x, z, side, side);
            g.globalAlpha = 1;
        }
    }
    // The link's run while it runs (or with no plan), or else the last plan: tiles coloured by
    // machine, fuller when done.
    let run = last && last.link && last.link.run;
    if (run && !run.running && plan) run = null;
    const tiles = run || plan;
    if (tiles && tiles.dimension === dimension) {
        const side = tiles.tileChunks * 16, names = run ? run.names : choices();
        for (const [tx, tz, planned, state, worker] of tiles.tiles) {
            const who = run ? (worker >= 0 ? worker : planned) : (assigned.get(tx + ',' + tz) ?? planned);
            g.fillStyle = g.strokeStyle = colour(names[who]);
            g.globalAlpha = [0.15, 0.35, 0.6][state];
            g.fillRect(sx(tx * side), sz(tz * side), side * s, side * s);
            g.globalAlpha = 1;
            g.strokeRect(sx(tx * side), sz(tz * side), side * s, side * s);
        }
    }
    // The running pregen in orange, the area in the form in yellow.
    const status = last && last.ufp && last.ufp.status;
    if (status && last.ufp.running && status.dimension === dimension) {
        outline(g, sx, sz, status.x, status.z, status.radius, status.shape, '#f80');
    }
    outline(g, sx, sz, number('x'), number('z'), number('radius'), $('shape').value, '#ff0');
}

function outline(g, sx, sz, x, z, radius, shape, colour) {
    g.strokeStyle = colour;
    g.beginPath();
    if (shape === 'circle') g.arc(sx(x), sz(z), radius * view.scale, 0, 2 * Math.PI);
    else g.rect(sx(x - radius), sz(z - radius), 2 * radius * view.scale, 2 * radius * view.scale);
    g.stroke();
}

// Drag to move, wheel to zoom; a click on a planned tile gives it to the next machine.
let drag = null;
function mapEvents() {
    const canvas = $('map');
    canvas.addEventListener('mousedown', e => { drag = {x: e.offsetX, z: e.offsetY, moved: false}; });
    canvas.addEventListener('mousemove', e => {
        if (!drag || !e.buttons) return;
        view.x -= (e.offsetX - drag.x) / view.scale;
        view.z -= (e.offsetY - drag.z) / view.scale;
        drag.moved = drag.moved || Math.abs(e.offsetX - drag.x) + Math.abs(e.offsetY - drag.z) > 2;
        drag.x = e.offsetX;
        drag.z = e.offsetY;
        draw();
    });
    canvas.addEventListener('mouseup', e => {
        if (drag && !drag.moved && plan && !(last && last.link && last.link.run && last.link.run.running)) cycleTile(e);
        drag = null;
    });
    canvas.addEventListener('wheel', e => {
        e.preventDefault();
        view.scale = Math.min(8, Math.max(1 / 64, view.scale * (e.deltaY < 0 ? 1.25 : 0.8)));
        draw();
    });
}

function cycleTile(e) {
    const side = plan.tileChunks * 16, canvas = $('map');
    const x = (e.offsetX - canvas.width / 2) / view.scale + view.x;
    const z = (e.offsetY - canvas.height / 2) / view.scale + view.z;
    const tile = plan.tiles.find(t => t[0] === Math.floor(x / side) && t[1] === Math.floor(z / side));
    if (!tile) return;
    const key = tile[0] + ',' + tile[1];
    const next = (assigned.get(key) ?? tile[2]) + 1;
    assigned.set(key, next >= choices().length ? -1 : next);
    draw();
}

// ------------------------------------------------------------------ forms

function number(id) {
    return Math.round(Number($(id).value) || 0);
}

function area() {
    return {dimension: $('dimension').value, x: number('x'), z: number('z'),
        radius: number('radius'), shape: $('shape').value};
}

function linkArea() {
    return {dimension: $('dimension').value, x: number('x'), z: number('z'), sizeK: number('sizeK')};
}

function item(text, level) {
    const li = document.createElement('li');
    li.textContent = text;
    if (level) li.className = level;
    return li;
}

function row(values, cell) {
    const tr = document.createElement('tr');
    for (const value of values) {
        const td = document.createElement(cell);
        td.textContent = value == null ? '' : value;
        tr.append(td);
    }
    return tr;
}

function time(ms) {
    if (ms == null || ms < 0) return '?';
    const seconds = Math.round(ms / 1000), minutes = Math.floor(seconds / 60), hours = Math.floor(minutes / 60);
    return hours ? hours + ' h ' + minutes % 60 + ' min' : minutes ? minutes + ' min ' + seconds % 60 + ' s' : seconds + ' s';
}

async function checkHealth() {
    try {
        const report = await api('/api/health', area());
        $('health-status').textContent = report.status;
        $('health-status').className = report.status;
        $('checks').replaceChildren(...report.checks.map(c => item(c.level + ': ' + c.title + '. '
            + c.detail + (c.fix ? ' ' + c.fix : ''), c.level)));
    } catch (failure) {
        $('health-status').textContent = failure.message;
    }
}

async function loadSettings() {
    const values = await api('/api/settings');
    for (const key of SETTINGS) $('set-' + key).value = values[key];
}

async function saveSettings() {
    const fields = {};
    for (const key of SETTINGS) fields[key] = $('set-' + key).value;
    try {
        const values = await api('/api/settings', fields, true);
        for (const key of SETTINGS) $('set-' + key).value = values[key];
        $('settings-result').textContent = 'Saved.';
    } catch (failure) {
        $('settings-result').textContent = failure.message;
    }
}

// Runs one action route and shows its answer in the element "out".
async function act(out, path, fields) {
    $(out).textContent = '…';
    try {
        const answer = await api(path, fields, true);
        $(out).textContent = 'stopping' in answer ? (answer.stopping ? 'Stopping.' : 'Nothing to stop.')
            : answer.message || (answer.started ? 'OK.' : 'Refused.');
        return answer;
    } catch (failure) {
        $(out).textContent = failure.message;
    }
}

async function makePlan() {
    const answer = await act('link-result', '/api/link/plan', linkArea());
    if (!answer) return;
    plan = answer;
    assigned = new Map();
    $('link-result').textContent = 'Plan: ' + plan.tiles.length + ' tiles for ' + (plan.names.join(', ') || 'nobody')
        + '. Click a tile to change who builds it.';
    draw();
}

function startLink() {
    const assign = [...assigned].map(([key, index]) => key + ',' + index).join(';');
    act('link-result', '/api/link/start', {...linkArea(), name: choices(), assign,
        helpOthers: String($('help-others').checked)});
}

function showTab(name) {
    for (const button of document.querySelectorAll('nav button')) {
        button.classList.toggle('active', button.dataset.tab === name);
        $('tab-' + button.dataset.tab).hidden = button.dataset.tab !== name;
    }
}

function areaChanged() {
    view.x = number('x');
    view.z = number('z');
    draw();
    checkHealth();
}

function wire() {
    const on = (id, event, handler) => $(id).addEventListener(event, handler);
    on('login-button', 'click', () => login($('login-text').value));
    on('login-text', 'keydown', e => { if (e.key === 'Enter') login($('login-text').value); });
    on('logout', 'click', () => logout(''));
    for (const button of document.querySelectorAll('nav button')) {
        button.addEventListener('click', () => showTab(button.dataset.tab));
    }
    on('dimension', 'change', () => { loadMap(); checkHealth(); draw(); });
    for (const id of ['x', 'z', 'radius', 'shape']) on(id, 'change', areaChanged);
    on('reload-map', 'click', loadMap);
    on('settings-save', 'click', saveSettings);
    on('pregen-start', 'click', () => act('pregen-result', '/api/pregen/start', area()));
    on('pregen-stop', 'click', () => act('pregen-result', '/api/pregen/stop'));
    on('pregen-resume', 'click', () => act('pregen-result', '/api/pregen/resume', {dimension: $('dimension').value}));
    on('link-invite', 'click', async () => {
        const answer = await act('link-result', '/api/link/invite', {address: $('invite-address').value});
        if (answer) $('invite-out').value = answer.invite;
        if (answer) $('link-result').textContent = 'Paste this into the other server\'s console.';
    });
    on('link-join', 'click', () => act('link-result', '/api/link/join', {invite: $('join-invite').value}));
    on('link-leave', 'click', () => act('link-result', '/api/link/leave'));
    on('link-plan', 'click', makePlan);
    on('link-start', 'click', startLink);
    on('link-stop', 'click', () => act('link-result', '/api/link/stop'));
    on('link-local', 'click', () => act('link-result', '/api/link/local', linkArea()));
    on('link-resume', 'click', () => act('link-result', '/api/link/resume'));
    mapEvents();
    // A new login link opened in this tab changes only the hash.
    addEventListener('hashchange', codeLogin);
}

// A login link: its code is used once and taken out of the address.
function codeLogin() {
    const code = location.hash.match(/code=([A-Za-z0-9]+)/);
    if (code) {
        history.replaceState(null, '', location.pathname);
        login(code[1]);
    }
    return code;
}

wire();
showTab('pregen');
if (codeLogin()) {
    // the link's code logs in
} else if (token) {
    start().catch(failure => logout(failure.message));
} else {
    logout('');
}
