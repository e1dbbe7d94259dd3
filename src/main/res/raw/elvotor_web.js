(function () {
  if (window.elvotorWeb) return;
  window.elvotorWeb = {
    address: null,
    setWalletAddress: function (address) {
      this.address = address;
    },
    request: function (args) {
      return window.jalteVikRequest('klv-actions', args.method, args.params);
    }
  };
})();
