// The stand-in backend for the app: parse-server loads this file as its cloud code. It loads every
// other module in this folder (each area's Parse.Cloud.define functions, e.g. issues.js) in name
// order; common.js is the shared schema and helpers those modules require themselves.
const fs = require('fs');
const path = require('path');
const { noRetryError } = require('./common');

// Postgres and other internal failures surface as code 1 (HTTP 500), which the Android SDK retries
// four more times; every function reports them as a script failure instead.
const define = Parse.Cloud.define.bind(Parse.Cloud);
Parse.Cloud.define = (name, handler, validator) => define(name, async (request) => {
    try {
        return await handler(request);
    } catch (e) {
        throw noRetryError(e);
    }
}, validator);

fs.readdirSync(__dirname)
    .filter((f) => f.endsWith('.js') && f !== 'main.js' && f !== 'common.js')
    .sort()
    .forEach((f) => require(path.join(__dirname, f)));
