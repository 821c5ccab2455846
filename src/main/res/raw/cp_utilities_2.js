function cpOnClick(selector, action) {
    var elements = document.querySelectorAll(selector);
    for (var i = 0; i < elements.length; i++) {
        elements[i].addEventListener('click', function (event) {
            event.preventDefault();
            action();
        });
    }
}
