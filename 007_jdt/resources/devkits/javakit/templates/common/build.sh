#!/bin/sh
# Build script of project {{PROJECT_NAME}}: compiles the sources into bin/; with "vib" it also
# packs bin/ with the VIB files in vib/ into build/{{PROJECT_NAME}}.vib through vibauthor (PATH).
set -e
mkdir -p bin
javac -d bin $(find src -name '*.java')
echo "Compiled into $(pwd)/bin"
if [ "$1" = "vib" ]; then
    rm -rf build/stage && mkdir -p build/stage/payload
    cp vib/descriptor.xml build/stage/
    cp -r bin/. build/stage/payload/
    vibauthor -C -t build/stage -v build/{{PROJECT_NAME}}.vib
    echo "VIB package: $(pwd)/build/{{PROJECT_NAME}}.vib"
fi
