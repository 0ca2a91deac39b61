require(["second"], function (second) {
	document.title = second;
});
