cpHide('header, footer');
