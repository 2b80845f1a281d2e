package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable lambdas for the screens in Screens.kt, with accessors for the
// lambdas declared in the rest of this object.
internal object `ComposableSingletons$ScreensKt` {
  /**
   * Each lambda captures no state, so one shared instance serves every composition. Passing the
   * same instance each time lets Compose treat the parameter as unchanged and skip recomposing the
   * receiving slot. The RowScope receiver fits content slots that run inside a Row, such as
   * Material3 button content.
   */
  private val `lambda$1664717932`: @Composable RowScope.() -> Unit = {
    Text(text = "Cerrar")
  }

  /**
   * No receiver, so this fits plain title or text slots that take a () -> Unit.
   */
  private val `lambda$1903854146`: @Composable () -> Unit = {
    Text(text = "Ventas activas")
  }

  private val `_lambda$_436542590`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  private val `lambda$1103083613`: @Composable () -> Unit = {
    Text(text = "Vaciar ventas activas")
  }

  /**
   * The confirmation body says what is removed: paid sales and finished deliveries of the current
   * shift. It also says what is kept: historical closings, open tables and deliveries in progress,
   * and that the action cannot be undone. Update this text whenever the set of records the
   * matching action deletes changes.
   */
  private val `lambda$1338761788`: @Composable () -> Unit = {
    Text(text = "Se eliminarán las ventas ya cobradas y los Delivery finalizados del turno actual. No se borrarán los cierres históricos, las mesas abiertas ni los Delivery en curso. Esta acción no se puede deshacer.")
  }

  private val `lambda$1786615962`: @Composable RowScope.() -> Unit = {
    Text(text = "Descargar PDF")
  }

  /**
   * This has the same label as the "Cerrar" lambda above but is a separate instance. Editing one
   * label leaves the other unchanged.
   */
  private val `lambda$112382520`: @Composable RowScope.() -> Unit = {
    Text(text = "Cerrar")
  }

  private val `lambda$697475901`: @Composable () -> Unit = {
    Text(text = "Reportes de ventas y cierres")
  }

  private val `lambda$545948970`: @Composable RowScope.() -> Unit = {
    Text(text = "Imprimir")
  }

  private val `lambda$523365665`: @Composable RowScope.() -> Unit = {
    Text(text = "PDF")
  }

  private val `lambda$1069758306`: @Composable RowScope.() -> Unit = {
    Text(text = "Excel")
  }

  /**
   * These accessors hand the cached lambdas to callers outside this object. Each read returns the
   * same backing instance, so callers never get a fresh lambda and the skipping described above
   * still holds.
   */
  internal val `lambda$_100340576`: @Composable () -> Unit
    get() = `_lambda$_100340576`

  internal val `lambda$_1024233279`: @Composable () -> Unit
    get() = `_lambda$_1024233279`

  internal val `lambda$_1029172503`: @Composable () -> Unit
    get() = `_lambda$_1029172503`

  internal val `lambda$_1036214054`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1036214054`

  internal val `lambda$_1041246695`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1041246695`

  internal val `lambda$_1044859214`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1044859214`

  internal val `lambda$_1046303345`: @Composable () -> Unit
    get() = `_lambda$_1046303345`

  internal val `lambda$_1054422568`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1054422568`

  internal val `lambda$_106645148`: @Composable RowScope.() -> Unit
    get() = `_lambda$_106645148`

  internal val `lambda$_108844539`: @Composable RowScope.() -> Unit
    get() = `_lambda$_108844539`

  internal val `lambda$_1100152108`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1100152108`

  internal val `lambda$_110133486`: @Composable RowScope.() -> Unit
    get() = `_lambda$_110133486`

  internal val `lambda$_1103996340`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1103996340`

  internal val `lambda$_1158494730`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1158494730`

  internal val `lambda$_1160029663`: @Composable () -> Unit
    get() = `_lambda$_1160029663`

  internal val `lambda$_116050774`: @Composable () -> Unit
    get() = `_lambda$_116050774`

  internal val `lambda$_1169496544`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1169496544`

  internal val `lambda$_1200679789`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1200679789`

  internal val `lambda$_1213696488`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1213696488`

  internal val `lambda$_1213696959`: @Composable () -> Unit
    get() = `_lambda$_1213696959`

  internal val `lambda$_1235708272`: @Composable () -> Unit
    get() = `_lambda$_1235708272`

  internal val `lambda$_1240924073`: @Composable () -> Unit
    get() = `_lambda$_1240924073`

  internal val `lambda$_1247290177`: @Composable () -> Unit
    get() = `_lambda$_1247290177`

  internal val `lambda$_129078184`: @Composable RowScope.() -> Unit
    get() = `_lambda$_129078184`

  internal val `lambda$_1304542622`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1304542622`

  internal val `lambda$_1321623700`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1321623700`

  internal val `lambda$_1321805843`: @Composable () -> Unit
    get() = `_lambda$_1321805843`

  /**
   * The LazyItemScope receiver ties this content to a lazy list item. It can only be passed where
   * an item-scoped slot is expected, not to a plain or RowScope slot.
   */
  internal val `lambda$_1340529453`: @Composable LazyItemScope.() -> Unit
    get() = `_lambda$_1340529453`

  internal val `lambda$_1351735118`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1351735118`

  internal val `lambda$_136107184`: @Composable RowScope.() -> Unit
    get() = `_lambda$_136107184`

  internal val `lambda$_1366484280`: @Composable () -> Unit
    get() = `_lambda$_1366484280`

  internal val `lambda$_1369930704`: @Composable () -> Unit
    get() = `_lambda$_1369930704`

  internal val `lambda$_1391401367`: @Composable () -> Unit
    get() = `_lambda$_1391401367`

  internal val `lambda$_1397802223`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1397802223`

  internal val `lambda$_1418640577`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1418640577`

  internal val `lambda$_1450750686`: @Composable () -> Unit
    get() = `_lambda$_1450750686`

  internal val `lambda$_1456809063`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1456809063`

  internal val `lambda$_1464946640`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1464946640`

  internal val `lambda$_1478228069`: @Composable () -> Unit
    get() = `_lambda$_1478228069`

  internal val `lambda$_1493181849`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1493181849`

  internal val `lambda$_1495989555`: @Composable LazyItemScope.() -> Unit
    get() = `_lambda$_1495989555`

  internal val `lambda$_1501219164`: @Composable () -> Unit
    get() = `_lambda$_1501219164`

  internal val `lambda$_1506636448`: @Composable () -> Unit
    get() = `_lambda$_1506636448`

  internal val `lambda$_1514138596`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1514138596`

  internal val `lambda$_1516565840`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1516565840`

  internal val `lambda$_1519742870`: @Composable () -> Unit
    get() = `_lambda$_1519742870`

  internal val `lambda$_1521561958`: @Composable () -> Unit
    get() = `_lambda$_1521561958`

  internal val `lambda$_1523008629`: @Composable () -> Unit
    get() = `_lambda$_1523008629`

  internal val `lambda$_1532383606`: @Composable () -> Unit
    get() = `_lambda$_1532383606`

  internal val `lambda$_1537490029`: @Composable () -> Unit
    get() = `_lambda$_1537490029`

  internal val `lambda$_1539978929`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1539978929`

  internal val `lambda$_1554349033`: @Composable () -> Unit
    get() = `_lambda$_1554349033`

  internal val `lambda$_1562679189`: @Composable LazyItemScope.() -> Unit
    get() = `_lambda$_1562679189`

  internal val `lambda$_1576148086`: @Composable () -> Unit
    get() = `_lambda$_1576148086`

  internal val `lambda$_1598480095`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1598480095`

  internal val `lambda$_1603265318`: @Composable () -> Unit
    get() = `_lambda$_1603265318`

  internal val `lambda$_16072349`: @Composable () -> Unit
    get() = `_lambda$_16072349`

  internal val `lambda$_1619261280`: @Composable () -> Unit
    get() = `_lambda$_1619261280`

  internal val `lambda$_162777038`: @Composable () -> Unit
    get() = `_lambda$_162777038`

  internal val `lambda$_1628757046`: @Composable () -> Unit
    get() = `_lambda$_1628757046`

  internal val `lambda$_1633627729`: @Composable () -> Unit
    get() = `_lambda$_1633627729`

  internal val `lambda$_1640502394`: @Composable RowScope.() -> Unit
    get() = `_lambda$_1640502394`
}
