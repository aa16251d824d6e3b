assert new File(basedir, 'build.log').text.contains('[SpringArchiver] No default artifact found for demo : nojar : 1.0')
