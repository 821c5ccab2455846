cpOnClick('a[href*="logout"], a[href*="signout"]', function () {
    AndroidBridge.signOut();
});
