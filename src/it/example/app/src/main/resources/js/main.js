require(["hello"], function (hello) {
	document.title = hello("app");
});
