(function () {
  if (window.tronWeb || !window.TronWeb) return;
  var tronWeb = new window.TronWeb({ fullHost: 'https://api.trongrid.io' });
  var nextId = 1;
  // Signing goes to the app; postSign answers with the event signMessage<id>.
  tronWeb.trx.sign = function (transaction) {
    var id = String(nextId++);
    return new Promise(function (resolve) {
      window.addEventListener('signMessage' + id, function handler(event) {
        window.removeEventListener('signMessage' + id, handler);
        resolve(event.data);
      });
      window.tronWallet.sign(JSON.stringify({ id: id, transaction: transaction }));
    });
  };
  window.tronWeb = tronWeb;
})();
