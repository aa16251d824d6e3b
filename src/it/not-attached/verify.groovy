// made, but neither attached nor installed
assert new File(basedir, 'target/notattached-1.0-xd-prio.jar').isFile()
assert new File(localRepositoryPath, 'demo/notattached/1.0/notattached-1.0.jar').isFile()
assert !new File(localRepositoryPath, 'demo/notattached/1.0/notattached-1.0-xd-prio.jar').exists()
