// The stand-in backend for the app: run by backend.sh start. Waits until parse-server answers
// /parse/health, creates the server classes of cloud/common.js (SCHEMA), adds the rows of
// seed.json that are not there yet (by their fixed objectId, so a second run adds nothing), and
// sets the ParseConfig params of seed.json.
const zlib = require('zlib');
const { SCHEMA } = require('./cloud/common');
const seed = require('./seed.json');

const SERVER = 'http://127.0.0.1:1337/parse';
const HEADERS = { 'X-Parse-Application-Id': 'elletia', 'X-Parse-Master-Key': 'elletia-master-key' };

async function api(method, path, body, contentType = 'application/json') {
    const res = await fetch(SERVER + path, {
        method,
        headers: { ...HEADERS, 'Content-Type': contentType },
        body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body),
    });
    const json = await res.json();
    if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
    return json;
}

async function waitForHealth() {
    const pid = Number(process.env.BACKEND_NODE_PID);
    const end = Date.now() + 60000;
    for (;;) {
        try {
            const res = await fetch(SERVER + '/health');
            if (res.ok && (await res.json()).status === 'ok') return;
        } catch (e) { /* not listening yet */ }
        if (pid) process.kill(pid, 0); // throws once parse-server has exited
        if (Date.now() > end) throw new Error('parse-server did not answer /health within 60 s');
        await new Promise((r) => setTimeout(r, 200));
    }
}

function fieldSpec(type) {
    const m = /^Pointer<(.+)>$/.exec(type);
    return m ? { type: 'Pointer', targetClass: m[1] } : { type };
}

async function ensureSchema() {
    const existing = {};
    for (const s of (await api('GET', '/schemas')).results) existing[s.className] = s.fields;
    for (const [className, columns] of Object.entries(SCHEMA)) {
        const fields = {};
        for (const [name, type] of Object.entries(columns)) {
            if (!existing[className] || !existing[className][name]) fields[name] = fieldSpec(type);
        }
        if (!existing[className]) await api('POST', '/schemas/' + className, { className, fields });
        else if (Object.keys(fields).length) await api('PUT', '/schemas/' + className, { fields });
    }
}

const geoPoint = ([latitude, longitude]) => ({ __type: 'GeoPoint', latitude, longitude });

/** A solid square PNG of the colour "#RRGGBB": a party's symbol. */
function solidPng(hex, size = 48) {
    const rgb = [1, 3, 5].map((i) => parseInt(hex.substr(i, 2), 16));
    const row = Buffer.alloc(1 + size * 3);
    for (let x = 0; x < size; x++) row.set(rgb, 1 + x * 3);
    const chunk = (type, data) => {
        const body = Buffer.concat([Buffer.from(type), data]);
        const len = Buffer.alloc(4);
        const crc = Buffer.alloc(4);
        len.writeUInt32BE(data.length);
        crc.writeUInt32BE(zlib.crc32(body));
        return Buffer.concat([len, body, crc]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(size, 0);
    ihdr.writeUInt32BE(size, 4);
    ihdr[8] = 8; // bit depth
    ihdr[9] = 2; // truecolour RGB
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))),
        chunk('IEND', Buffer.alloc(0))]);
}

/** The REST body of one seed row: pointers, points and rings as Parse JSON. */
async function toBody(className, row) {
    const body = {};
    for (const [key, value] of Object.entries(row)) {
        const type = (SCHEMA[className] || {})[key] || '';
        if (key === 'symbolColor') {
            const file = await api('POST', `/files/${row.objectId}.png`, solidPng(value), 'image/png');
            body.symbol = body.symbolThumb = { __type: 'File', name: file.name, url: file.url };
        } else if (type.startsWith('Pointer<')) {
            body[key] = { __type: 'Pointer', className: fieldSpec(type).targetClass, objectId: value };
        } else if (type === 'GeoPoint') {
            body[key] = geoPoint(value);
        } else if (key === 'boundaryList') {
            body[key] = value.map((ring) => ring.map(geoPoint));
        } else {
            body[key] = value;
        }
    }
    if (className === 'Ward' && !row.center) {
        const ring = row.boundaryList[0];
        const mean = (i) => ring.reduce((a, p) => a + p[i], 0) / ring.length;
        body.center = geoPoint([0, 1].map((i) => Math.round(mean(i) * 1e6) / 1e6));
    }
    return body;
}

async function loadRows() {
    for (const [className, rows] of Object.entries(seed.classes)) {
        const have = new Set((await api('GET', `/classes/${className}?keys=objectId&limit=10000`))
            .results.map((r) => r.objectId));
        const requests = [];
        for (const row of rows.filter((r) => !have.has(r.objectId))) {
            requests.push({ method: 'POST', path: '/parse/classes/' + className, body: await toBody(className, row) });
        }
        for (let i = 0; i < requests.length; i += 50) {
            const results = await api('POST', '/batch', { requests: requests.slice(i, i + 50) });
            const failed = results.filter((r) => r.error);
            if (failed.length) throw new Error(`${className}: ${JSON.stringify(failed[0].error)}`);
        }
        if (requests.length) console.log(`seed: ${className} +${requests.length}`);
    }
}

(async () => {
    await waitForHealth();
    await ensureSchema();
    await loadRows();
    await api('PUT', '/config', { params: seed.config });
    console.log('backend: up at ' + SERVER);
})().catch((e) => {
    console.error('seed: ' + e.message);
    process.exit(1);
});
