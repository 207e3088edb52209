/*
 * Sends a WebView's loaded recipe page to the print service, naming both the job and the document
 * after the recipe's title.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

internal class RecipePrintClient(
  private val context: Context,
  private val vm: Kitchen,
  private val recipe: JSONObject,
) : WebViewClient() {
  /**
   * Waits for the page load so the adapter captures the rendered content.
   */
  override fun onPageFinished(view: WebView, url: String) {
    (context.getSystemService(Context.PRINT_SERVICE) as PrintManager)
      .print(vm.title(recipe), view.createPrintDocumentAdapter(vm.title(recipe)), null)
  }
}
