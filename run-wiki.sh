#!/usr/bin/env bash
# Starts JSPWiki 2.10.5 under Jetty at http://localhost:${PORT:-8080}/JSPWiki with this plug-in
# installed as a user installs it. Pictures go under target/JSPWiki/photos, pages in target/wiki-pages.
set -euo pipefail
cd "$(dirname "$0")"
dep=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
wiki=target/JSPWiki

mvn -B -q package -DskipTests
mvn -B -q $dep:copy -Dartifact=org.apache.jspwiki:jspwiki-war:2.10.5:war -DoutputDirectory=target
mvn -B -q $dep:copy -Dartifact=org.eclipse.jetty:jetty-runner:9.4.57.v20241219 -DoutputDirectory=target

# unpacking over an earlier run keeps target/JSPWiki/photos
mkdir -p $wiki/photos target/wiki-pages
(cd $wiki && jar xf ../jspwiki-war-2.10.5.war)
cp target/photo-collection-plugin-*.jar $wiki/WEB-INF/lib/
cp jspwiki-custom.properties $wiki/WEB-INF/classes/

# the template prints the collection title in place of the page name
header=$wiki/templates/default/Header.jsp
sed -i -e '1i <%@ taglib uri="http://www.brivenor.com/jspwiki/photocollection" prefix="photo" %>' \
       -e 's|<wiki:PageName />|<photo:PhotoPageName />|' $header

exec java -jar target/jetty-runner-9.4.57.v20241219.jar --port "${PORT:-8080}" --path /JSPWiki $wiki
