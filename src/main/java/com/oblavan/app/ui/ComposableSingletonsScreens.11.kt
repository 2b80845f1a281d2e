package com.oblavan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Getters exposing each composable lambda of the Screens composables to the rest of the module.
object `ComposableSingletons$ScreensKt` {
  /**
   * Entries are kept in text order of their names rather than numeric order, so 151959967 comes
   * after 1518157715 and 23856399 after 223003185. Each getter only hands back the backing value
   * of the matching name, and its declared type must match that value's type or the read does not
   * compile. A RowScope lambda can only be run by a caller that has a RowScope receiver to pass,
   * which means from the content of a Row or another layout that provides one.
   */
  val `lambda$1505042145$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1505042145`

  /**
   * A ColumnScope lambda needs a ColumnScope to invoke it, so it can only be run from the content
   * of a Column or another layout that supplies that scope.
   */
  val `lambda$1507210311$app_release`: @Composable (ColumnScope) -> Unit
    get() = `lambda$1507210311`

  val `lambda$1518157715$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1518157715`

  /**
   * The no-argument form needs no layout scope and can fill any plain composable slot, but like
   * every entry here it can only be invoked from composable code.
   */
  val `lambda$151959967$app_release`: @Composable () -> Unit
    get() = `lambda$151959967`

  val `lambda$1531717915$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1531717915`

  val `lambda$1557747339$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1557747339`

  val `lambda$156376912$app_release`: @Composable () -> Unit
    get() = `lambda$156376912`

  val `lambda$1592615718$app_release`: @Composable () -> Unit
    get() = `lambda$1592615718`

  val `lambda$1593109287$app_release`: @Composable () -> Unit
    get() = `lambda$1593109287`

  val `lambda$1606946463$app_release`: @Composable () -> Unit
    get() = `lambda$1606946463`

  val `lambda$1608955237$app_release`: @Composable () -> Unit
    get() = `lambda$1608955237`

  val `lambda$1632026291$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1632026291`

  val `lambda$1635150490$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1635150490`

  val `lambda$1656223486$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1656223486`

  val `lambda$1664717932$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1664717932`

  /**
   * A LazyItemScope lambda is invoked with the scope of one lazy list item, so it can only be run
   * from an item or items block of a lazy list, not from ordinary layout content.
   */
  val `lambda$167861215$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$167861215`

  val `lambda$1683683633$app_release`: @Composable (ColumnScope) -> Unit
    get() = `lambda$1683683633`

  val `lambda$1685804006$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1685804006`

  val `lambda$1686042579$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1686042579`

  val `lambda$1693218620$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1693218620`

  val `lambda$1701938790$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1701938790`

  val `lambda$1716625446$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1716625446`

  val `lambda$1730160645$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1730160645`

  val `lambda$1732312745$app_release`: @Composable () -> Unit
    get() = `lambda$1732312745`

  val `lambda$1746537843$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1746537843`

  val `lambda$1752948237$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1752948237`

  val `lambda$1781259914$app_release`: @Composable () -> Unit
    get() = `lambda$1781259914`

  val `lambda$1786615962$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1786615962`

  val `lambda$1820141700$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1820141700`

  val `lambda$1844395350$app_release`: @Composable () -> Unit
    get() = `lambda$1844395350`

  val `lambda$1865206206$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1865206206`

  val `lambda$1874249179$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1874249179`

  val `lambda$1881377309$app_release`: @Composable () -> Unit
    get() = `lambda$1881377309`

  val `lambda$1903854146$app_release`: @Composable () -> Unit
    get() = `lambda$1903854146`

  val `lambda$1911911874$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1911911874`

  val `lambda$1913230054$app_release`: @Composable () -> Unit
    get() = `lambda$1913230054`

  val `lambda$1920882852$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1920882852`

  val `lambda$194804195$app_release`: @Composable () -> Unit
    get() = `lambda$194804195`

  val `lambda$1972450791$app_release`: @Composable () -> Unit
    get() = `lambda$1972450791`

  val `lambda$1978223263$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$1978223263`

  val `lambda$2000645351$app_release`: @Composable () -> Unit
    get() = `lambda$2000645351`

  val `lambda$2003655660$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$2003655660`

  val `lambda$2013646935$app_release`: @Composable () -> Unit
    get() = `lambda$2013646935`

  val `lambda$201761939$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$201761939`

  val `lambda$2031671528$app_release`: @Composable () -> Unit
    get() = `lambda$2031671528`

  val `lambda$2037195976$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$2037195976`

  val `lambda$205265032$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$205265032`

  val `lambda$2058908108$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$2058908108`

  val `lambda$2061616615$app_release`: @Composable () -> Unit
    get() = `lambda$2061616615`

  val `lambda$2084912984$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$2084912984`

  val `lambda$2091593346$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$2091593346`

  val `lambda$2091668780$app_release`: @Composable () -> Unit
    get() = `lambda$2091668780`

  val `lambda$209830491$app_release`: @Composable () -> Unit
    get() = `lambda$209830491`

  val `lambda$2113487523$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$2113487523`

  val `lambda$2124658372$app_release`: @Composable () -> Unit
    get() = `lambda$2124658372`

  val `lambda$2129526357$app_release`: @Composable () -> Unit
    get() = `lambda$2129526357`

  val `lambda$2133945517$app_release`: @Composable () -> Unit
    get() = `lambda$2133945517`

  val `lambda$2141220403$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$2141220403`

  val `lambda$223003185$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$223003185`

  val `lambda$23856399$app_release`: @Composable () -> Unit
    get() = `lambda$23856399`

  val `lambda$243278528$app_release`: @Composable () -> Unit
    get() = `lambda$243278528`

  val `lambda$248223489$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$248223489`

  val `lambda$284760001$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$284760001`

  val `lambda$302468145$app_release`: @Composable () -> Unit
    get() = `lambda$302468145`

  val `lambda$304621992$app_release`: @Composable () -> Unit
    get() = `lambda$304621992`

  val `lambda$332482953$app_release`: @Composable () -> Unit
    get() = `lambda$332482953`

  val `lambda$34836437$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$34836437`

  val `lambda$351676652$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$351676652`

  val `lambda$359466772$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$359466772`

  val `lambda$363894902$app_release`: @Composable () -> Unit
    get() = `lambda$363894902`

  val `lambda$368127154$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$368127154`

  val `lambda$381105204$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$381105204`

  val `lambda$383882274$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$383882274`

  val `lambda$391036159$app_release`: @Composable () -> Unit
    get() = `lambda$391036159`

  val `lambda$412815922$app_release`: @Composable () -> Unit
    get() = `lambda$412815922`

  val `lambda$432432714$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$432432714`

  val `lambda$435491585$app_release`: @Composable () -> Unit
    get() = `lambda$435491585`

  val `lambda$435877832$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$435877832`

  val `lambda$447337581$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$447337581`

  val `lambda$448604892$app_release`: @Composable () -> Unit
    get() = `lambda$448604892`

  val `lambda$479408380$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$479408380`

  val `lambda$495958659$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$495958659`

  val `lambda$500969342$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$500969342`

  val `lambda$501262679$app_release`: @Composable () -> Unit
    get() = `lambda$501262679`

  val `lambda$501611720$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$501611720`

  val `lambda$523365665$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$523365665`

  val `lambda$539230923$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$539230923`

  val `lambda$539279842$app_release`: @Composable () -> Unit
    get() = `lambda$539279842`

  val `lambda$545948970$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$545948970`

  val `lambda$548449936$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$548449936`

  val `lambda$555019399$app_release`: @Composable () -> Unit
    get() = `lambda$555019399`

  val `lambda$582462441$app_release`: @Composable () -> Unit
    get() = `lambda$582462441`

  val `lambda$583587757$app_release`: @Composable () -> Unit
    get() = `lambda$583587757`

  val `lambda$612539553$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$612539553`

  val `lambda$613503781$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$613503781`

  val `lambda$616734155$app_release`: @Composable () -> Unit
    get() = `lambda$616734155`

  val `lambda$628667155$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$628667155`

  val `lambda$641325996$app_release`: @Composable () -> Unit
    get() = `lambda$641325996`

  val `lambda$650464242$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$650464242`

  val `lambda$67760154$app_release`: @Composable (LazyItemScope) -> Unit
    get() = `lambda$67760154`

  val `lambda$697475901$app_release`: @Composable () -> Unit
    get() = `lambda$697475901`

  val `lambda$69951983$app_release`: @Composable () -> Unit
    get() = `lambda$69951983`

  val `lambda$71567643$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$71567643`

  val `lambda$72989477$app_release`: @Composable () -> Unit
    get() = `lambda$72989477`

  val `lambda$731058260$app_release`: @Composable () -> Unit
    get() = `lambda$731058260`

  val `lambda$737862680$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$737862680`

  val `lambda$757026609$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$757026609`

  val `lambda$767689550$app_release`: @Composable () -> Unit
    get() = `lambda$767689550`

  val `lambda$780772263$app_release`: @Composable () -> Unit
    get() = `lambda$780772263`

  val `lambda$80766853$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$80766853`

  val `lambda$817144688$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$817144688`

  val `lambda$831485113$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$831485113`

  val `lambda$835674436$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$835674436`

  val `lambda$841811860$app_release`: @Composable () -> Unit
    get() = `lambda$841811860`

  val `lambda$861041313$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$861041313`

  val `lambda$896224686$app_release`: @Composable () -> Unit
    get() = `lambda$896224686`

  val `lambda$92758041$app_release`: @Composable () -> Unit
    get() = `lambda$92758041`

  val `lambda$942347623$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$942347623`

  val `lambda$949004860$app_release`: @Composable () -> Unit
    get() = `lambda$949004860`

  val `lambda$951370397$app_release`: @Composable (ColumnScope) -> Unit
    get() = `lambda$951370397`

  val `lambda$962548014$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$962548014`

  val `lambda$965254829$app_release`: @Composable () -> Unit
    get() = `lambda$965254829`

  val `lambda$974057412$app_release`: @Composable () -> Unit
    get() = `lambda$974057412`

  val `lambda$994913481$app_release`: @Composable (RowScope) -> Unit
    get() = `lambda$994913481`
}
