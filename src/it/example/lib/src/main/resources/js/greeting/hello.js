define(function () {
	return function (name) { return "Hello from the library, " + name; };
});
