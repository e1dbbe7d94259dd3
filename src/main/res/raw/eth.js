// The request path that every provider shares: the app answers with postAction on eventName.
window.jalteVikRequest = window.jalteVikRequest || (function () {
  var nextId = 1;
  return function (eventName, method, params) {
    var id = nextId++;
    return new Promise(function (resolve) {
      window.addEventListener(eventName, function handler(event) {
        if (!event.data || event.data.id !== id) return;
        window.removeEventListener(eventName, handler);
        resolve(event.data.payload);
      });
      window.tronWallet.requestWallet(JSON.stringify({ id: id, method: method, params: params || [] }));
    });
  };
})();

(function () {
  if (window.ethereum || !window.EventEmitter3) return;
  var CHAINS = { ETH: '0x1', BSC: '0x38', POLYGON: '0x89', HT: '0x80' };
  var provider = new window.EventEmitter3();
  provider.chainId = null;
  provider.selectedAddress = null;

  provider.changeChain = function (family, address) {
    provider.family = family;
    provider.chainId = CHAINS[family] || null;
    provider.networkVersion = provider.chainId && String(parseInt(provider.chainId, 16));
    provider.emit('chainChanged', provider.chainId);
  };

  provider.setAddress = function (address) {
    provider.selectedAddress = address;
    provider.emit('accountsChanged', address ? [address] : []);
  };

  provider.request = function (args) {
    var params = args.params || [];
    switch (args.method) {
      case 'eth_accounts':
      case 'eth_requestAccounts':
        return Promise.resolve(provider.selectedAddress ? [provider.selectedAddress] : []);
      case 'eth_chainId':
        return Promise.resolve(provider.chainId);
      case 'wallet_switchEthereumChain':
        window.tronWallet.changeChain(JSON.stringify({ chainId: params[0] && params[0].chainId }));
        return Promise.resolve(null);
    }
    return window.jalteVikRequest('eth-actions', args.method, params);
  };

  window.ethereum = provider;
})();
