// 会议管理 start page (Weex bundle).
define('@weex-component/index', function (require, exports, module) {
    module.exports = {
        data: function () {
            return { title: '会议管理' };
        }
    };
    module.exports.template = {
        type: 'div',
        children: [
            { type: 'image', attr: { src: 'assets://assets/dist/logo.png' }, style: { width: 96, height: 96 } },
            { type: 'text', attr: { value: '会议管理' } }
        ]
    };
});
bootstrap('@weex-component/index');
