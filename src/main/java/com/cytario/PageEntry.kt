/*
 * Pairs one fragment with the title PageAdapter reports for its page.
 */
package com.cytario

import androidx.fragment.app.Fragment

class PageEntry(val page: Fragment, val title: String)
