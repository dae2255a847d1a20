/*
 * STAND-IN for the FX Alerts servers, which can't be had here: the alerts server
 * (POST /fxaa-activity.php) and the quote feed (socket.io), in one process on this machine.
 * It does the real work: keeps each device's alerts in memory, answers with the md5 digests the
 * app checks, issues free-tier payloads (premium "0": the licence check always refuses premium)
 * with a data token, streams the quotes read from quotes.csv (re-read every second, so editing the
 * file moves prices) and marks an alert triggered when its price is crossed.
 *
 *   node server.js [port]        (or PORT=…; default 8765)
 */
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || process.env.PORT || 8765);
const config = JSON.parse(fs.readFileSync(path.join(__dirname, 'config.json'), 'utf8'));
const quotesFile = path.join(__dirname, 'quotes.csv');

const md5 = (text) => crypto.createHash('md5').update(text).digest('hex');
const now = () => new Date().toISOString().slice(0, 19) + '+0000';
const log = (...args) => console.log(new Date().toISOString().slice(11, 19), ...args);

const devices = new Map();   // deviceId -> {refId, alerts: [], settings: {}}
const tokens = new Map();    // dataToken -> expiry (ms)
let nextRefId = 1001;
let nextAlertId = 1;
let quotes = {};             // symbol -> "bid,ask"
let types = {};              // symbol -> Fx | Ix | Cx

function device(id) {
  if (!devices.has(id)) devices.set(id, { refId: String(nextRefId++), alerts: [], settings: {} });
  return devices.get(id);
}

function versionBelow(version, minimum) {
  const a = String(version).split('.').map(Number), b = String(minimum).split('.').map(Number);
  for (let i = 0; i < Math.max(a.length, b.length); i++) {
    if ((a[i] || 0) !== (b[i] || 0)) return (a[i] || 0) < (b[i] || 0);
  }
  return false;
}

function livePrice(alert) {
  const quote = quotes[alert.symbol];
  if (!quote) return null;
  const [bid, ask] = quote.split(',').map(Number);
  return alert.priceType === 'Ask' ? ask : bid;
}

const actions = {
  init(req, dev) {
    return {
      result: 'OK', devRefId: dev.refId, supportEmail: config.supportEmail, iapProduct: config.iapProduct,
      appUpdateRequired: versionBelow(req.appVersion || '0', config.minAppVersion) ? '1' : '0',
    };
  },
  authPurchase(req, dev, host) {
    const dataToken = crypto.randomBytes(16).toString('hex');
    tokens.set(dataToken, Date.now() + config.dataTokenExpirySec * 1000);
    return {
      result: 'OK', payload: JSON.stringify({
        premium: '0', maxAllowedAlerts: String(config.maxAllowedAlerts), dataToken,
        dataTokenExpirySec: String(config.dataTokenExpirySec), dataServerUrl: 'http://' + host,
      }),
    };
  },
  getAlerts(req, dev) {
    const text = JSON.stringify(dev.alerts.map(({ side, ...fields }) => fields));
    const digest = md5(text);
    if (req.alertMD5 === digest) return { result: 'OK', alertsUnchanged: '1' };
    return { result: 'OK', alerts: text, alertMD5: digest };
  },
  saveAlert(req, dev) {
    const given = req.alert || {};
    if (!given.symbol || !given.price) return { result: 'ERROR' };
    let alert = dev.alerts.find((a) => a.alertId === String(given.alertId));
    if (!alert) {
      alert = { alertId: String(nextAlertId++), createDate: given.createDate || now() };
      dev.alerts.push(alert);
    }
    Object.assign(alert, { symbol: given.symbol, priceType: given.priceType || 'Bid', price: String(given.price) });
    delete alert.triggerDate;
    const price = livePrice(alert);
    alert.side = price === null ? null : (Number(alert.price) >= price ? 'up' : 'down');
    return { result: 'OK', alertId: alert.alertId };
  },
  deleteAlerts(req, dev) {
    const wanted = (req.alertIds || []).map(String);
    const removed = dev.alerts.filter((a) => wanted.includes(a.alertId)).map((a) => Number(a.alertId));
    dev.alerts = dev.alerts.filter((a) => !wanted.includes(a.alertId));
    return { result: 'OK', alertIds: JSON.stringify(removed) };
  },
  clientSettings(req, dev) {
    Object.assign(dev.settings, req.settings || {});
    return { result: 'OK' };
  },
};

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let reply;
    try {
      const request = JSON.parse(body);
      const handler = req.method === 'POST' && req.url === '/fxaa-activity.php' && actions[request.action];
      reply = handler ? handler(request, device(String(request.deviceId)), req.headers.host)
        : { result: 'ERROR', error: 'unknown action' };
      log(request.action, String(request.deviceId).slice(0, 8), reply.result);
    } catch (e) {
      reply = { result: 'ERROR', error: String(e.message) };
    }
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(reply));
  });
});

// the quote feed
const io = new Server(server);
io.use((socket, next) => {
  const expiry = tokens.get(socket.handshake.auth && socket.handshake.auth.token);
  if (!expiry || expiry < Date.now()) return next(new Error('invalid token'));
  next();
});
io.on('connection', (socket) => {
  log('quote client connected');
  socket.on('symbols', () => {
    socket.emit('snapshot', { quotes, types, md5: md5(JSON.stringify(quotes).replace(/\//g, '\\/')) });
  });
});

function readQuotes() {
  let text;
  try {
    text = fs.readFileSync(quotesFile, 'utf8');
  } catch (e) {
    return;
  }
  const changed = {};
  for (const line of text.split('\n')) {
    const [symbol, type, bid, ask] = line.split(',').map((s) => s && s.trim());
    if (!symbol || !ask || symbol.startsWith('#')) continue;
    const quote = bid + ',' + ask;
    if (quotes[symbol] !== quote) changed[symbol] = quote;
    quotes[symbol] = quote;
    types[symbol] = type;
  }
  if (Object.keys(changed).length > 0) io.emit('quotes', { quotes: changed });
  checkAlerts();
}

function checkAlerts() {
  for (const dev of devices.values()) {
    for (const alert of dev.alerts) {
      const price = livePrice(alert);
      if (alert.triggerDate || price === null) continue;
      const target = Number(alert.price);
      if (!alert.side) alert.side = target >= price ? 'up' : 'down';
      if ((alert.side === 'up' && price >= target) || (alert.side === 'down' && price <= target)) {
        alert.triggerDate = now();
        log('alert', alert.alertId, alert.symbol, alert.priceType, alert.price, 'triggered');
      }
    }
  }
}

readQuotes();
setInterval(readQuotes, 1000);
server.listen(port, () => log('FX Alerts stand-in server on port ' + port));
