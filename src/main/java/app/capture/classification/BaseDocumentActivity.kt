package app.capture.classification

import com.talbetro.activity.DasActivity
import com.talbetro.config.Configuration
import com.talbetro.lifecycle.DasViewModel

/**
 * The activity the document screens share: the capture screen and the help screens, each with the
 * document settings and the document view model.
 */
abstract class BaseDocumentActivity<C : Configuration, V : DasViewModel<*>> : DasActivity<C, V>()
