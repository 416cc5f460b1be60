// The stand-in backend for the app: parse-server 7.5.2 on the private PostgreSQL cluster that
// backend.sh runs inside this checkout. It is reached through that cluster's UNIX socket only, and
// it listens on 127.0.0.1:1337 only. Files are kept under .data/files. Start it with backend.sh.
const path = require('path');

const DATA_DIR = process.env.BACKEND_DATA_DIR || path.join(__dirname, '.data');
// The socket directory of the cluster; backend.sh passes it when the cluster lives elsewhere.
const PG_SOCKET_DIR = process.env.BACKEND_PG_SOCKET_DIR || path.join(DATA_DIR, 'pg', 'run');
const SERVER_URL = 'http://127.0.0.1:1337/parse';

// parse-server writes ./logs, and the files adapter keeps its files in ./files.
process.chdir(DATA_DIR);
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const options = {
    appId: 'elletia',
    clientKey: 'elletia-client-key',
    masterKey: 'elletia-master-key',
    // pg takes a host that starts with '/' as the socket directory; the URI's host is unused.
    databaseURI: 'postgres://postgres@localhost:5432/elletia',
    databaseOptions: { host: PG_SOCKET_DIR, port: 5432 },
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    // Password resets need appName and an e-mail adapter; the stand-in one only logs each mail.
    // Sign-up asks for no e-mail verification, so a new user logs in at once.
    appName: 'ElleTia',
    emailAdapter: {
        module: require('./mail-adapter'), options: { file: path.join(DATA_DIR, 'mail.log') },
    },
    verifyUserEmails: false,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    allowClientClassCreation: true,
    // The seed gives its rows fixed ids (seed.json), so that callers and tests can name them.
    allowCustomObjectId: true,
    fileUpload: { enableForAuthenticatedUser: true },
    mountPath: '/parse',
    host: '127.0.0.1',
    port: 1337,
};

// startApp mounts the server on an express app, listens, and ends the process on SIGTERM.
new ParseServer(options).startApp(options).then(() => {
    console.log('parse-server up at ' + SERVER_URL);
}).catch((e) => {
    console.error('parse-server failed to start:', e);
    process.exit(1);
});
