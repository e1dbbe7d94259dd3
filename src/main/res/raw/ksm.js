(function () {
  if (window.ksmProvider) return;
  window.ksmProvider = {
    address: null,
    setAddress: function (address) {
      this.address = address;
    },
    request: function (args) {
      return window.jalteVikRequest('ksm-actions', args.method, args.params);
    }
  };
})();
