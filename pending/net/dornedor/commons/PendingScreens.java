// Build scaffold, not app code. MainActivity names these screens, whose own files are still in
// pom.xml's excludes: javac would otherwise compile those files for it. Delete each shell when
// its screen leaves the excludes (and this file with the last one, and its source root in pom.xml).
package net.dornedor.commons;

class PremiumActivity extends net.dornedor.BaseActivity {
}
