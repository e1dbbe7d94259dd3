(function () {
  function meta(name) {
    var el = document.querySelector('meta[name="' + name + '"], meta[property="og:' + name + '"]');
    return el ? el.getAttribute('content') || '' : '';
  }
  var icon = document.querySelector('link[rel~="icon"]');
  return {
    url: window.location.href,
    title: document.title || meta('title'),
    description: meta('description'),
    icon: icon ? icon.href : window.location.origin + '/favicon.ico'
  };
})();
