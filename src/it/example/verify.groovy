def classes = new File(basedir, 'app/target/classes')
def js = new File(classes, 'js/main.js').text
assert js.contains('Hello from the library')
assert js.contains('document.title')
def css = new File(classes, 'css/style.css').text
assert css.contains('color:navy') || css.contains('color: navy')
assert !css.contains('@import')
