def classes = new File(basedir, 'target/classes')
assert new File(classes, 'index.html').isFile()
def js = new File(classes, 'js/main.js').text
assert js.contains('second module')
assert js.contains('document.title')
