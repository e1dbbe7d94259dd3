(function () {
  // The KLV page's chain switch: the app changes the chain and reloads the page with it.
  if (!window.elvotorWeb || window.elvotorWeb.changeChain) return;
  window.elvotorWeb.changeChain = function (chain) {
    window.tronWallet.changeChain(JSON.stringify({ chain: chain }));
  };
})();
