define(function () {
	return "second module";
});
