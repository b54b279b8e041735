package ph.privivex.nce.utils;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import ph.privivex.nce.webservice.MinimizeAbroadException;

/**
 * The type of the incoming per-country exceptions kept under "minimize_inABEX".
 */
public class IncomingAbroadExceptionsType extends TypeToken<List<MinimizeAbroadException>> {
	final Common common;

	public IncomingAbroadExceptionsType(Common common) {
		this.common = common;
	}
}
