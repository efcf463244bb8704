#!/usr/bin/env bash
# Run by Maven (generate-sources): unzips the AARs that Maven copied to target/aar, puts their
# classes where compile and tests see them (target/classes), and links the app's and the AARs'
# resources with Debian's aapt into R.java (target/generated-sources/r) and target/resources.apk.
set -euo pipefail
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aar/*.aar; do
	d=$t/aar-x/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$d"
	if [ -f "$d/classes.jar" ]; then
		unzip -qqo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
	fi
	if [ -d "$d/res" ]; then
		# aapt v1 does not know aapt2's short <id name="…"/> tag
		find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res+=(-S "$d/res")
		pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J $t/generated-sources/r -F $t/resources.apk
