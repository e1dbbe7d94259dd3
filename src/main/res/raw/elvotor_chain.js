(function () {
  // The KLV page's chain switch, handed to the app.
  if (!window.elvotorWeb || window.elvotorWeb.changeChain) return;
  window.elvotorWeb.changeChain = function (chain) {
    window.tronWallet.changeChain(JSON.stringify({ chain: chain }));
  };
})();
