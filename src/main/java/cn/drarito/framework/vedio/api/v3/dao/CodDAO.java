package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;

import java.util.ArrayList;
import java.util.List;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * Channel on demand (COD): a channel whose CatalogID names a catalog folder. The folder's leaf
 * catalogs hold the videos the channel plays, one catalog after the other.
 */
public class CodDAO {

	private CodDAO() {}

	/**
	 * Delivers the COD folder (GroupInfo, loaded through GroupDAO). The folder and all its
	 * catalogs are marked channel-on-demand and carry the channel, so VedioListDAO gives their
	 * videos the channel as parent.
	 */
	public static void load(final VedioDetailInfo codInfo, ICallback callback) {
		final ICallback cb = callback == null ? ICallback.EMPTY : callback;
		cb.start();
		if (codInfo == null || StringUtils.isEmpty(codInfo.getCodID())) {
			cb.failure(new NullPointerException("cod info is null"));
			cb.end();
			return;
		}
		cb.loading();
		GroupDAO.load(codInfo.getCodID(), new ICallback.AbsCallback() {
			@Override
			public void success(Object result) {
				GroupInfo folder = (GroupInfo) result;
				if (folder != null) {
					markChannelOnDemand(folder, codInfo);
				}
				cb.success(folder);
				cb.end();
			}

			@Override
			public void failure(Throwable e) {
				cb.failure(e);
				cb.end();
			}
		});
	}

	/**
	 * Delivers the first video (VedioDetailInfo) of the folder's first catalog that has any. An
	 * empty folder is a failure.
	 */
	public static void loadNextVod(GroupInfo folder, ICallback callback) {
		ICallback cb = callback == null ? ICallback.EMPTY : callback;
		cb.start();
		List<GroupInfo> catalogs = getCatalogs(folder);
		if (catalogs.isEmpty()) {
			cb.failure(new NullPointerException("cod folder is empty"));
			cb.end();
			return;
		}
		cb.loading();
		loadFirstVod(folder.getChannelOnDemandInfo(), catalogs, 0, 0, cb);
	}

	/**
	 * Delivers the first video of the catalog after the one the given video belongs to, wrapping
	 * round to the first catalog. The video's parent is the COD channel.
	 */
	public static void loadNextVodByVedio(final VedioDetailInfo current, ICallback callback) {
		final ICallback cb = callback == null ? ICallback.EMPTY : callback;
		cb.start();
		if (current == null || current.getParent() == null) {
			cb.failure(new NullPointerException("cod vedio has no channel"));
			cb.end();
			return;
		}
		load(current.getParent(), new ICallback.AbsCallback() {
			@Override
			public void loading() {
				cb.loading();
			}

			@Override
			public void success(Object result) {
				GroupInfo folder = (GroupInfo) result;
				List<GroupInfo> catalogs = getCatalogs(folder);
				if (catalogs.isEmpty()) {
					cb.failure(new NullPointerException("cod folder is empty"));
					cb.end();
					return;
				}
				// A video whose catalog is unknown (-1) starts again from the first catalog.
				int index = catalogs.indexOf(current.getGroup()) + 1;
				loadFirstVod(folder.getChannelOnDemandInfo(), catalogs, index % catalogs.size(), 0, cb);
			}

			@Override
			public void failure(Throwable e) {
				cb.failure(e);
				cb.end();
			}
		});
	}

	/**
	 * Loads catalogs[index]; an empty catalog moves on to the next one until every catalog has
	 * been tried once. The videos found become the channel's children, so the player steps
	 * through them locally before asking for the next catalog.
	 */
	private static void loadFirstVod(final VedioDetailInfo codInfo, final List<GroupInfo> catalogs,
			final int index, final int tried, final ICallback cb) {
		final GroupInfo catalog = catalogs.get(index);
		VedioListDAO.load(catalog, new ICallback.AbsCallback() {
			@Override
			public void success(Object result) {
				List<VedioDetailInfo> vods = new ArrayList<>();
				if (result instanceof List) {
					for (Object o : (List<?>) result) {
						if (o instanceof VedioDetailInfo) {
							VedioDetailInfo vod = (VedioDetailInfo) o;
							vod.setGroup(catalog);
							vods.add(vod);
						}
					}
				}
				if (vods.isEmpty()) {
					if (tried + 1 < catalogs.size()) {
						loadFirstVod(codInfo, catalogs, (index + 1) % catalogs.size(), tried + 1, cb);
					} else {
						cb.failure(new NullPointerException("cod has no vedio"));
						cb.end();
					}
					return;
				}
				if (codInfo != null) {
					codInfo.setChild(vods);
				}
				cb.success(vods.get(0));
				cb.end();
			}

			@Override
			public void failure(Throwable e) {
				cb.failure(e);
				cb.end();
			}
		});
	}

	private static void markChannelOnDemand(GroupInfo group, VedioDetailInfo codInfo) {
		group.setChannelOnDemand(true);
		group.setChannelOnDemandInfo(codInfo);
		for (GroupInfo child : group.getChildList()) {
			markChannelOnDemand(child, codInfo);
		}
	}

	/**
	 * The leaf catalogs under the folder, depth first; a folder with no children is its own
	 * catalog.
	 */
	private static List<GroupInfo> getCatalogs(GroupInfo folder) {
		List<GroupInfo> ret = new ArrayList<>();
		if (folder == null) {
			return ret;
		}
		if (folder.getChildList().isEmpty()) {
			ret.add(folder);
			return ret;
		}
		for (GroupInfo child : folder.getChildList()) {
			ret.addAll(getCatalogs(child));
		}
		return ret;
	}

}
