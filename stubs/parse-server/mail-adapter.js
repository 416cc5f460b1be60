// The stand-in backend for the app: a stand-in e-mail adapter for parse-server (password-reset and
// other mails). It sends nothing: it appends each mail, as one JSON line with its time, to a log
// file (index.js passes .data/mail.log).
const fs = require('fs');

module.exports = (options) => ({
    sendMail(mail) {
        const line = JSON.stringify({ time: new Date().toISOString(), to: mail.to,
            subject: mail.subject, text: mail.text }) + '\n';
        return fs.promises.appendFile(options.file, line);
    },
});
