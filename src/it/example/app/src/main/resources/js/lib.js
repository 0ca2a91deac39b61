require.config({
	paths: { hello: "greeting/hello" }
});
