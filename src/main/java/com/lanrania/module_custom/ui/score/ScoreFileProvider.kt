/*
 * Subclasses FileProvider with no changes, giving score files a provider class of their own.
 */
package com.lanrania.module_custom.ui.score

import androidx.core.content.FileProvider

class ScoreFileProvider : FileProvider()
