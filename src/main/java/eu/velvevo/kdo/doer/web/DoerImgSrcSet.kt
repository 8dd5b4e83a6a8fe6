package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoerInitable
import eu.velvevo.kdo.doer.binaries.DoerBinary
import eu.velvevo.kdo.doer.binaries.DoerBinaryTransform
import eu.velvevo.kdo.doer.binaries.DoerBinaryTransformPageCtrl
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.src.transform.TfmParams
import eu.velvevo.transform.img.ImgSrcFromSource
import eu.velvevo.transform.img.ImgUtil
import kotlin.math.floor

/**
 * Abstraction for an image in HTML where full size image is loaded lazily when
 * image becomes visible.
 *
 * This DoerImgSrcSet creates in the output site attributes that can be used
 * to benefit from lazy loading.
 *
 * maxSizeRules: the rules to define the default size of the image (i.e. size without
 * responsive scaling).
 * firstWidth: width of the small image in srcSet
 * secondMinWidth: min width of the default image from which a srcSet is written
 */
open class DoerImgSrcSet<B: IBinary>: IDoerInitable {

	/* When null, the source image is used as is, with its own size. */
	protected var maxSizeRules: String? = "Px(ScSCS(fontPt'10'))"
	protected var firstWidth = 300
	protected var secondMinWidth = 800
	/**
	 * Set by initDoer, so writing attributes before it throws.
	 */
	protected lateinit var maxImgDoer: DoerBinary<B>
	protected lateinit var minImgDoer: DoerBinaryTransform<B>

	override fun initDoer(c: DoCtx) {
		maxImgDoer = maxSizeRules?.let { DoerBinaryTransform(TfmParams.ofType("img2img").setParam("sizeRules", it), true) } ?: DoerBinary()
		minImgDoer = lowerImgDoer(firstWidth)
	}

	/** Add :
	 * - src: url of the max image
	 * - loading="lazy"
	 * - width, height
	 * - if big image: srcSet, sizes
	 */
	fun writeImgSrcsetAtts(img: B, o: IDoHtml, c: DoCtx) {
		val src = ImgSrcFromSource(img.contentSrc)
		val maxWidth: Float
		val maxHeight: Float
		if(maxSizeRules != null) {
			// Uses the same rules as maxImgDoer, so width and height match the image served as
			// src.
			val size = ImgUtil.getSizeFromRules(src, maxSizeRules, true)
			maxWidth = size.width.toFloat()
			maxHeight = size.height.toFloat()
		} else {
			maxWidth = src.getWidth(true).toFloat()
			maxHeight = src.getHeight(true).toFloat()
		}
		val binaryTfmPgCtrl = c.doer(DoerBinaryTransformPageCtrl::class.java)

		// Transformed images are shared through the page controller, and the plain binary gets a
		// singleton page.
		val maxImg = c.siteMgr.urlToPage(maxImgDoer.let { doer -> if(doer is DoerBinaryTransform<B>) binaryTfmPgCtrl.getOrAddPage(img, doer)
			else c.singletonPage(img, doer) })
		o.att("loading", "lazy")
		o.att("src", maxImg)
		o.att("width", maxWidth.toInt().toString())
		o.att("height", maxHeight.toInt().toString())
		// Smaller images get only src, without srcset or sizes.
		if(maxWidth >= secondMinWidth) {
			o.att("sizes", "auto")
			val srcset = StringBuilder()
			val minImg = c.siteMgr.urlToPage(binaryTfmPgCtrl.getOrAddPage(img, minImgDoer))
			srcset.append(minImg, " ", firstWidth, "w, ")
			var w: Int
			var countMoreImgs = 0
			var totalSteps = 1
			// Widths halve down from maxWidth while the next step stays above twice
			// secondMinWidth. With maxWidth 3000 and secondMinWidth 800 this adds one image,
			// giving 300w, 1500w, 3000w. With 7000 it gives 300w, 875w, 1750w, 3500w, 7000w.
			while(maxWidth > secondMinWidth*totalSteps*2) {
				countMoreImgs++
				totalSteps*=2
			}
			if(countMoreImgs >= 1) {
				w = floor(maxWidth/totalSteps).toInt()
				repeat(countMoreImgs) {
					val url = c.siteMgr.urlToPage(binaryTfmPgCtrl.getOrAddPage(img, lowerImgDoer(w)))
					srcset.append(url, " ", w, "w, ")
					w *= 2
				}
			}
			srcset.append(maxImg, " ", maxWidth.toInt(), "w")
			o.att("srcset", srcset)
		}
	}

	open fun lowerImgDoer(width: Int): DoerBinaryTransform<B> {
		val w = width.toString()
		// Equal minW and maxW force an exact width.
		return DoerBinaryTransform(TfmParams.ofType("img2img").setParam("sizeRules", "Px(Bounds(minW'$w'maxW'$w'))"),true)
	}

}
