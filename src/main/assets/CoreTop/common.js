// 两个页面共用：一行应用（图片、名称和随下载状态变化的按钮）
var stateWords = ['下载', '下载中', '安装', '已安装', '已安装'];

function appRow(app, state, onDownload) {
	var row = document.createElement('div');
	row.className = 'app';
	if (app.pic) {
		var picture = document.createElement('img');
		picture.src = app.pic;
		row.appendChild(picture);
	}
	var name = document.createElement('span');
	name.textContent = app.name || app.p;
	row.appendChild(name);
	var button = document.createElement('button');
	button.textContent = stateWords[state] || stateWords[0];
	button.onclick = function () {
		onDownload(app);
		// 下载在主线程开始，稍后再按新状态重画
		setTimeout(callbackRefresh, 500);
	};
	row.appendChild(button);
	return row;
}

function parseOr(text, fallback) {
	try {
		return JSON.parse(text) || fallback;
	} catch (e) {
		return fallback;
	}
}
