assert new File(basedir, 'build.log').text.contains('while resolving jdk:jrt-fs::1.0')
