import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def archive = new ZipFile(new File(basedir, 'target/app-1.0-xd-prio.jar'))
def names = archive.entries().collect { it.name }

// the main jar's META-INF files, each once
def mainJar = new ZipFile(new File(basedir, 'target/app-1.0.jar'))
def metaFiles = mainJar.entries().findAll { it.name.startsWith('META-INF/') && !it.isDirectory() }.collect { it.name }
assert metaFiles.contains('META-INF/job/job.xml')
metaFiles.each { assert names.count(it) == 1 : it }

// the project's classes and resources at the root
assert names.containsAll(['demo/Job.class', 'job.properties'])

// every dependency that is not test scoped nor excluded, and nothing else
def libs = names.findAll { it.startsWith('lib/') } as Set
assert libs == ['lib/commons-text-1.10.0.jar', 'lib/commons-lang3-3.12.0.jar', 'lib/commons-codec-1.15.jar',
        'lib/commons-io-2.11.0.jar'] as Set

// nested jars hold STORED entries only
libs.each { lib ->
    def nested = new ZipInputStream(archive.getInputStream(archive.getEntry(lib)))
    int count = 0
    for (ZipEntry e = nested.nextEntry; e != null; e = nested.nextEntry) {
        assert e.method == ZipEntry.STORED : lib + '!' + e.name
        count++
    }
    assert count > 0 : lib
}

// attached with its classifier, so installed beside the main jar
assert new File(localRepositoryPath, 'demo/app/1.0/app-1.0-xd-prio.jar').isFile()
